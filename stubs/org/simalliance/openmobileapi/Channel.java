package org.simalliance.openmobileapi;

import java.io.IOException;

/** Stand-in (see SEService): a logical channel to an applet. */
public abstract class Channel {

    public abstract byte[] transmit(byte[] command) throws IOException;

    public abstract byte[] getSelectResponse();

    public abstract void close();
}
