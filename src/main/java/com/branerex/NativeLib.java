/*
 * Declares the NativeLib class, which has no fields or methods.
 */
package com.branerex;

public class NativeLib {
}
