/*
 * A mutable int box, so a method can hand back an int through its argument.
 */
package cn.telvotec.mobile.opensdk.defines;

public class IntValue {
    public int value;
}
