/*
 * An unchecked exception that only forwards its message and cause to RuntimeException, so methods
 * can throw it without declaring it.
 */
package com.velmelia.android.exeception;

public class InterruptedTaskException extends RuntimeException {
    private static final long serialVersionUID = -3721756780118186962L;

    public InterruptedTaskException() {
        super();
    }

    public InterruptedTaskException(String detailMessage) {
        super(detailMessage);
    }

    public InterruptedTaskException(String detailMessage,
                                  Throwable throwable) {
        super(detailMessage, throwable);
    }

    public InterruptedTaskException(Throwable throwable) {
        super(throwable);
    }
}
