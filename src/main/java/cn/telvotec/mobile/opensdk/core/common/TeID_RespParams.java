package cn.telvotec.mobile.opensdk.core.common;

// Result of an HTTP exchange: isOK, and the body or the error text in more.
public class TeID_RespParams {
    public boolean isOK;
    public String more;

    public void build(boolean ok, String more) {
        this.isOK = ok;
        this.more = more;
    }
}
