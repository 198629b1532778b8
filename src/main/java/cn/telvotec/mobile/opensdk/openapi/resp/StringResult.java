/*
 * Wraps one string in a public mutable field, null until something assigns it.
 */
package cn.telvotec.mobile.opensdk.openapi.resp;

public class StringResult {
    public String data;
}
