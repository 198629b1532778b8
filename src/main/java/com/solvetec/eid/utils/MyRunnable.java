/*
 * A Runnable under another name; it adds no methods of its own.
 */
package com.solvetec.eid.utils;

public interface MyRunnable extends Runnable {
}
