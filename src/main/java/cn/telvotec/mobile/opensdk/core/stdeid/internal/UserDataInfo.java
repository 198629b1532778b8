/*
 * Holds user-data bytes as a list, with the length kept as a separate count.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.internal;

import java.util.ArrayList;

public class UserDataInfo {
    public ArrayList<Byte> data = new ArrayList<Byte>();
    public int length;
}
