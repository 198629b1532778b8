/*
 * Public, mutable list of channels that starts empty, not null.
 */
package cn.telvotec.mobile.opensdk.openapi.resp;

import java.util.ArrayList;

public class TeIDChannelList {
    public ArrayList<TeIDChannel> channels = new ArrayList<TeIDChannel>();
}
