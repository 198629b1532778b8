/*
 * Holder for a list of hash algorithms; the list stays null until assigned.
 */
package cn.telvotec.mobile.opensdk.defines;

import java.util.ArrayList;

public class HashAlgList {
    public ArrayList<HashAlg> algs;
}
