/*
 * Out-parameter holding a public list of TeIDStatus, null until assigned.
 */
package cn.telvotec.mobile.opensdk.authapi;

import java.util.ArrayList;

public class TeIDStatusList {
    public ArrayList<TeIDStatus> statusList;
}
