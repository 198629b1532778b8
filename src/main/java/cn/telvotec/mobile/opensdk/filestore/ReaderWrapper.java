/*
 * Holds a CardReader and opens card sessions on it, returning null when the reader is null.
 */
package cn.telvotec.mobile.opensdk.filestore;

import cn.telvotec.mobile.opensdk.b.g.c.card.EidCardCommands;
import cn.telvotec.mobile.opensdk.openapi.asyn.reader.CardReader;

public class ReaderWrapper {
	
	private CardReader reader = null;
	
	public ReaderWrapper(CardReader reader) {
		this.reader = reader;
	}

	/**
	 * Each call builds a new EidCardCommands and CardSession; nothing is cached between calls.
	 */
	public CardSession openSession()
	{
		if (reader == null) {
			return null;
		}
		
		EidCardCommands eidCom = new EidCardCommands(this.reader);
		CardSession sess = new CardSession(eidCom);	
		
		return sess;
	}
}
