/*
 * Holder for a list of TeIDSignAlg values; the list stays null until assigned.
 */
package cn.telvotec.mobile.opensdk.defines;

import cn.telvotec.mobile.opensdk.openapi.asyn.defines.TeIDSignAlg;

import java.util.ArrayList;

public class SignAlgList {
    public ArrayList<TeIDSignAlg> algs;
}
