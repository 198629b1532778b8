/*
 * Growable list of TeIDInfo; add appends, duplicates included, and the public infoList can also be
 * changed directly.
 */
package cn.telvotec.mobile.opensdk.openapi.resp;

import java.util.ArrayList;
import java.util.List;

public class TeIDInfoList {
    public List<TeIDInfo> infoList = new ArrayList<TeIDInfo>();

    public void add(TeIDInfo info) {
        infoList.add(info);
    }
}
