/*
 * Decodes card data held as ArrayList<Byte> into plain records with public fields: twelve 16-bit
 * masks, a two-byte container mask, and per-key records made of a name, two algorithm codes, six
 * file ids and an attribute word. Each parse method reads from fixed offsets and decodes byte
 * pairs with toShort and four-byte groups with toInt. A list that is too short makes get throw
 * IndexOutOfBoundsException. FileTable groups one FileIndex, one ContainerIndex and eight
 * KeyFileInfo slots, while the outer object keeps single instances plus a Counters record.
 */
package cn.telvotec.mobile.opensdk.filestore;

import cn.telvotec.mobile.opensdk.core.stdeid.internal.AsymmetricAlg;

import java.util.ArrayList;
import java.util.Arrays;

public class FileStore
{
	/**
	 * Inner rather than static, so it can only be created through a FileStore instance. Its
	 * package-private constructor limits creation to this package.
	 */
	public class Cursor
	{
		public int fileId = 0;
		
		Cursor()
		{
		}
	}
	
	public static class Marker
	{
		public int fileId = 0;
	}
	
	public static class Tag
	{
		public int fileId = 0;
	}
	
	public static class FileIndex
	{
		public short rsa1024CertMask = 0;
		public short rsa1024PrivateKeyMask = 0;
		public short rsa1024PublicKeyMask = 0;
		public short rsa2048CertMask = 0;
		public short rsa2048PrivateKeyMask = 0;
		public short rsa2048PublicKeyMask = 0;
		public short sm2CertMask = 0;
		public short sm2PrivateKeyMask = 0;
		public short sm2PublicKeyMask = 0;
		public short rsa1280CertMask = 0;
		public short rsa1280PrivateKeyMask = 0;
		public short rsa1280PublicKeyMask = 0;
		
		FileIndex()
		{
		}
		
		/**
		 * Reads only the first 24 bytes, as twelve little-endian shorts in field order, and
		 * ignores any extra bytes. For example, 0x03 and 0x00 at positions 0 and 1 give
		 * rsa1024CertMask 3.
		 */
		public void parse(ArrayList<Byte> FileIndexData)
		{
			rsa1024CertMask = toShort(FileIndexData.get(0), FileIndexData.get(1));
			rsa1024PrivateKeyMask = toShort(FileIndexData.get(2), FileIndexData.get(3));
			rsa1024PublicKeyMask = toShort(FileIndexData.get(4), FileIndexData.get(5));
			rsa2048CertMask = toShort(FileIndexData.get(6), FileIndexData.get(7));
			rsa2048PrivateKeyMask = toShort(FileIndexData.get(8), FileIndexData.get(9));
			rsa2048PublicKeyMask = toShort(FileIndexData.get(10), FileIndexData.get(11));
			sm2CertMask = toShort(FileIndexData.get(12), FileIndexData.get(13));
			sm2PrivateKeyMask = toShort(FileIndexData.get(14), FileIndexData.get(15));
			sm2PublicKeyMask = toShort(FileIndexData.get(16), FileIndexData.get(17));
			rsa1280CertMask = toShort(FileIndexData.get(18), FileIndexData.get(19));
			rsa1280PrivateKeyMask = toShort(FileIndexData.get(20), FileIndexData.get(21));
			rsa1280PublicKeyMask = toShort(FileIndexData.get(22), FileIndexData.get(23));
		}
	}
	
	public static class ContainerIndex
	{
		public short mask = 0;
		
		ContainerIndex()
		{
		}
		
		/**
		 * Only bytes 0 and 1 are read. For example, 0x01 then 0x80 gives 0x8001, which is negative
		 * (-32767) as a Java short.
		 */
		public void parse(ArrayList<Byte> fileContainerIndexData)
		{
			mask = toShort(fileContainerIndexData.get(0), fileContainerIndexData.get(1));
		}
	}
	
	public static class KeyFileInfo
	{
		public byte[] name = new byte[40];
		public AsymmetricAlg exchangeAlg = null;
		public AsymmetricAlg signAlg = null;
		public short exchangeCertFile;
		public short exchangePrivateKeyFile;
		public short exchangePublicKeyFile;
		public short signCertFile;
		
		public short signPrivateKeyFile;
		public short signPublicKeyFile;
		public int attributes;
		
		KeyFileInfo()
		{
			reset();
		}
		
		/**
		 * Returns every field to its empty state. name keeps its own 40-byte array and is
		 * zero-filled.
		 */
		public void reset()
		{
			Arrays.fill(name, (byte)0);
			exchangeAlg = null;
			signAlg = null;
			
			exchangeCertFile = 0;
			exchangePrivateKeyFile = 0;
			exchangePublicKeyFile = 0;
			signCertFile = 0;
			
			signPrivateKeyFile = 0;
			signPublicKeyFile = 0;
			
			attributes = 0;
		}
		
		/**
		 * Overwrites this record in place from a 60-byte span that starts at index. The span holds
		 * 40 name bytes, then the exchange algorithm code at +40 and the sign algorithm code at
		 * +41. Six little-endian file ids follow at +42 to +53, then two skipped bytes, then
		 * attributes at +56 to +59. The name is copied into the existing array.
		 */
		public void parse(ArrayList<Byte> FileStoreMapData, int index)
		{
			for (int i = 0; i < 40; i++){
				name[i] = FileStoreMapData.get(index + i);
			}
			
			index += 40;
			// Codes outside the four listed, including 0, set exchangeAlg to null rather than
			// failing.
			byte algId = FileStoreMapData.get(index);
			switch(algId)
			{
			case 0x01:
				exchangeAlg = AsymmetricAlg.TEID_ALG_RSA1024;
				break;
			case 0x02:
				exchangeAlg = AsymmetricAlg.TEID_ALG_RSA2048;
				break;
			case 0x04:
				exchangeAlg = AsymmetricAlg.TEID_ALG_SM2;
				break;
			case 0x20:
				exchangeAlg = AsymmetricAlg.TEID_ALG_RSA1280;
				break;
			default:
				exchangeAlg = null;
				break;
			}	
			index += 1;
			
			// Uses the same code table as the exchange algorithm, so the two switches must be
			// changed together.
			byte signAlgId = FileStoreMapData.get(index);
			switch(signAlgId)
			{
			case 0x01:
				signAlg = AsymmetricAlg.TEID_ALG_RSA1024;
				break;
			case 0x02:
				signAlg = AsymmetricAlg.TEID_ALG_RSA2048;
				break;
			case 0x04:
				signAlg = AsymmetricAlg.TEID_ALG_SM2;
				break;
			case 0x20:
				signAlg = AsymmetricAlg.TEID_ALG_RSA1280;
				break;
			default:
				signAlg = null;
				break;
			}	
			index += 1;
			
			// Java evaluates arguments left to right, so the first get(index++) becomes the low
			// byte in toShort. Each line advances index by 2.
			this.exchangeCertFile = toShort(FileStoreMapData.get(index++), FileStoreMapData.get(index++));
			this.exchangePrivateKeyFile = toShort(FileStoreMapData.get(index++), FileStoreMapData.get(index++));
			this.exchangePublicKeyFile = toShort(FileStoreMapData.get(index++), FileStoreMapData.get(index++));
			this.signCertFile = toShort(FileStoreMapData.get(index++), FileStoreMapData.get(index++));
			
			this.signPrivateKeyFile = toShort(FileStoreMapData.get(index++), FileStoreMapData.get(index++));
			this.signPublicKeyFile = toShort(FileStoreMapData.get(index++), FileStoreMapData.get(index++));
			
			// two bytes precede the key id
			index += 1;
			// Passing index + 4 as data1 makes +59 the high byte and +56 the low byte, so the
			// stored value is little-endian. For example, bytes 0x01, 0x00, 0x00, 0x00 give 1.
			this.attributes = toInt(FileStoreMapData.get(index + 4), FileStoreMapData.get(index + 3), FileStoreMapData.get(index + 2), 
					FileStoreMapData.get(index + 1));
		}
	}
	
	public static class FileTable
	{
		public FileIndex fileIndex = null;
		public ContainerIndex containerMask = null;
		/**
		 * The constructor fills all eight slots, so no slot is null after construction.
		 */
		public KeyFileInfo[] keyInfos = new KeyFileInfo[8];
		public long containerCount = 0;
		
		public FileTable()
		{
			fileIndex = new FileIndex();
			containerMask = new ContainerIndex();
			
			for (int i = 0; i < 8; i++)
				keyInfos[i] = new KeyFileInfo();
			
			containerCount = 0;
		}
	}
	
	/**
	 * These standalone instances are separate from the ones inside any FileTable.
	 */
	public FileIndex fileIndex = new FileIndex();
	public ContainerIndex containerIndex = new ContainerIndex();
	public KeyFileInfo keyInfo = new KeyFileInfo();
	public Counters counters = new Counters();
	
	// little-endian 16-bit value: data1 is the low byte
	private static short toShort(byte data1, byte data2)
	{
		// Masking with 0xff stops a negative byte from sign-extending into the high bits, and the
		// 0x00 << 24 terms are always zero. For example, 0xF0 then 0x01 gives 0x01F0, which is
		// 496.
		return (short) ((0x00 << 24 | data1 & 0xff) | (0x00 << 24 | data2 & 0xff) << 8);
	}
	
	// 32-bit value with data1 as the high byte
	private static int toInt(byte data1, byte data2, byte data3, byte data4)
	{
		// For example, data1 to data4 of 0x00, 0x00, 0x01, 0x02 give 0x0102, which is 258.
		return (int) ((0x000 << 24 | data4 & 0xff) | (0x000 << 24 | data3 & 0xff) << 8 |
				(0x000 << 24 | data2 & 0xff) << 16 | (0x000 << 24 | data1 & 0xff) << 24);
	}
	
	/**
	 * Inner class with a package-private constructor, like Cursor, so it needs a FileStore
	 * instance to create.
	 */
	public class Counters
	{
		public int counter1 = 0;
		public int counter2 = 0;
		public int counter3 = 0;
		public int counter4 = 0;
		
		Counters()
		{
		}
	}
	

}
