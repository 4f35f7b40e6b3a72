/*
 * Reports failures: handleError shows a toast and sends the activity home, while the mail methods
 * send a defect report with device data, a description and an optional stack trace. sendAsynEmail
 * runs sendEmail on a new thread and posts a true or false outcome to a Handler on the calling
 * thread, which only logs it.
 */
package com.branerex.manager;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v7.appcompat.R;
import android.widget.Toast;

import com.velmelia.android.Trace;
import com.velmelia.android.common.utils.CommonUtils;
import com.velmelia.android.common.utils.GMail;
import com.branerex.BraneRexApplication;
import com.branerex.utils.Constants;

import java.io.File;
import java.io.IOException;

public class ErrorManager {
	public static void handleError(Activity activity, String errorMessage, Throwable e) {
		Toast.makeText(BraneRexApplication.getContext(),
				activity.getString(R.string.open_book_error), Toast.LENGTH_LONG).show();

		ApplicationManager.gotoHome(activity);
	}

	public static void sendAsynEmail(final String message, final Throwable throwable,
			final boolean shouldSendZipFile) {
		if (!CommonUtils.checkIsOnEmulator()) {
			//Handler is bound to the calling thread's looper.
			final Handler handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					Trace.i("sendEmail", msg.obj.toString());
				}	
			};
			Thread thread = new Thread(){
				@Override
				public void run() {
					// True is prepared first and replaced by false only if sendEmail throws, e.g.
					// from the package lookup; errors while attaching or sending are caught inside
					// sendEmail and still report true.
					Message handlerMessage = handler.obtainMessage(1, Boolean.valueOf(true));
					try {
						sendEmail(message, throwable, shouldSendZipFile);
					} catch (Throwable e) {
						Trace.e("sendEmail", e.getMessage());
						handlerMessage = handler.obtainMessage(1, Boolean.valueOf(false));
					}
					handler.sendMessage(handlerMessage);
				}
			};
			thread.start();
		}
	}
	
	public static void sendEmail(String message, Throwable throwable, boolean shouldSendZipFile) throws Throwable {
		
		String subject = "Defect of Zo Reader";
		PackageInfo info;
		info = BraneRexApplication.getContext().getPackageManager()
				.getPackageInfo(BraneRexApplication.getContext().getPackageName(), 0);
		// The subject gains two spaces and the version name, e.g. "  1.2" for version 1.2.
		if (info != null) {
			subject += "  " + info.versionName;
		}
		
		String mobileInfo = Build.MANUFACTURER + ", " + Build.PRODUCT + ", v" + Build.VERSION.RELEASE;
		Trace.d("ErrorManager", "mobileInfo: " + mobileInfo);
		String messageBody = "Description: \n" + message;
		// With a throwable, its message, its cause and the formatted trace follow on separate
		// lines; with null only the description stays.
		if (throwable != null) {
			messageBody += "\n" + throwable.getMessage();
			if (throwable.getCause() != null) {
				messageBody += "\n" + throwable.getCause();
			}
			
			messageBody += "\n" + getStackTraceAsString(throwable);
		}
		
		GMail mail = new GMail("report.sender@mail.example", "MAIL_PASSWORD_PLACEHOLDER");
		String[] toArr = {"report.inbox@mail.example"};		
		mail.setTo(toArr);
		mail.setFrom("report.sender@mail.example");
		mail.setSubject(subject);
		mail.setBody("Device: " + mobileInfo + "\n" +"\n" +  messageBody);
		
		try {
			// error.log from the application directory is attached only when requested and when it
			// exists; otherwise the mail goes out without it.
			if(shouldSendZipFile){
				File file = new File(Constants.APPLICATION_DIRECTORY_PATH + File.separator + "error.log");
				
				if(file.exists()){
					mail.addAttachment(file.getAbsolutePath());
				}
			}
			
			if(mail.send()) {
				Trace.i("ErrorManager", "Email was sent successfully.");
			} else {
				Trace.e("ErrorManager", "Email was not sent.");
			}
		} catch(Exception e) {
			Trace.e("ErrorManager", "Could not send email", e);
		}
		
	}
	
	/**
	 * Writes each frame as a tab, "at ", the frame and a newline, then one level of cause after
	 * "Caused by: " in the same form. Example: frames A and B with a cause frame C give "\tat
	 * A\n\tat B\nCaused by: \tat C\n", so the first cause frame sits on the "Caused by" line. A
	 * null throwable gives an empty string.
	 */
	private static String getStackTraceAsString(Throwable e) throws IOException {
		String str = "";
		if (e == null) {
			return str;
		}
		String threadSeparator = "";
		StringBuilder sb = new StringBuilder();
		StackTraceElement[] stackTrace = e.getStackTrace();
		if (stackTrace != null) {
			for (int i = 0; i < stackTrace.length; i++) {
				sb.append(threadSeparator);
				sb.append("\tat ");
				sb.append(stackTrace[i].toString());
				sb.append("\n");
			}
		}
		
		Throwable t = e.getCause();
		if (t != null) {
			sb.append(threadSeparator);
			sb.append("Caused by: ");
			stackTrace = t.getStackTrace();
			if (stackTrace != null) {
				for (int i = 0; i < stackTrace.length; i++) {
					sb.append(threadSeparator);
					sb.append("\tat ");
					sb.append(stackTrace[i].toString());
					sb.append("\n");
				}
			}
		}
		str = sb.toString();
		return str;
	}	
}
