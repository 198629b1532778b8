/*
 * Wraps a lower-level card command session and offers device operations on a smart card
 * application: connect and state checks, PIN handling, random numbers, hashing, key containers,
 * asymmetric and symmetric crypto, certificates and user data files. Most public methods check
 * their inputs, select the card application, then delegate to the command session, returning 0 on
 * success or a long error code. Container metadata lives in three card files (index masks, a
 * container mask and 60-byte key-info records). loadContainerInfo reads these into a
 * FileStore.FileTable, caching the raw bytes in three lists, and saveContainerInfo writes them
 * back. getState (or reset, for the file map) must run first, since it loads the card info, file
 * map, slot count and device info that container, random and sign operations read. Symmetric keys
 * loaded on the card are tracked in openKeyHandles, so later calls can check a handle and
 * disconnect can destroy leftovers.
 */
package cn.telvotec.mobile.opensdk.filestore;

import cn.telvotec.mobile.opensdk.core.common.Apdu;
import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.AsymmetricAlg;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.ContainerInfo;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.EndianType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.ExportPublicKeyType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.FileSystem;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.KeyType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.PaddingType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.PublicKeyInfo;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.RoleType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.SymmetricAlg;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.SymmetricAlgMode;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.SymmetricKeyHandle;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.UserAsymmetricAlgType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.UserDataFileID;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.UserDataInfo;
import cn.telvotec.mobile.opensdk.defines.ApduBuffer;
import cn.telvotec.mobile.opensdk.defines.CardInfo;
import cn.telvotec.mobile.opensdk.defines.CardStatusInfo;
import cn.telvotec.mobile.opensdk.defines.CardTypeCode;
import cn.telvotec.mobile.opensdk.defines.ChipCode;
import cn.telvotec.mobile.opensdk.defines.HashAlg;
import cn.telvotec.mobile.opensdk.defines.IntValue;
import cn.telvotec.mobile.opensdk.defines.PinRetryRange;
import cn.telvotec.mobile.opensdk.defines.RandomLen;
import cn.telvotec.mobile.opensdk.defines.VerifyResult;
import cn.telvotec.mobile.opensdk.defines.VersionInfo;
import cn.telvotec.mobile.opensdk.impl.eid.filemap.BaseFileMap;
import cn.telvotec.mobile.opensdk.filemap.FileMapV1;
import cn.telvotec.mobile.opensdk.filemap.FileMapV2;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.PinResult;
import cn.telvotec.mobile.opensdk.openapi.asyn.reader.CardReader;

import java.util.ArrayList;
import java.util.Arrays;

public class CardSession
{
	/**
	 * Command-level session that carries out every card operation; the constructor also takes the
	 * reader from it.
	 */
	protected cn.telvotec.mobile.opensdk.card.command.CardSession card = null;

	/**
	 * Card info read by loadCardInfo. It is kept once set, and cleared by disconnect or a failed
	 * read. Its fileSystem value chooses the file map, and sign and verify read its algorithm
	 * fields.
	 */
	private CardInfo fileInfo = null;

	/**
	 * Device status filled by selectApp or by parsing the select response. loadDeviceInfo fills it
	 * only while it is null, disconnect clears it, and generateRandom requires it.
	 */
	private CardStatusInfo keyInfo = null;

	/**
	 * File map chosen by initFileSystem for the card's file system version. It supplies the file
	 * ids and the slot count that every container operation uses. It is null until then and again
	 * after disconnect.
	 */
	protected BaseFileMap fileSystem = null;

	/**
	 * verified means loggedIn holds a cached getState result. connect and disconnect clear both flags.
	 */
	private boolean loggedIn = false;

	private boolean verified = false;

	/**
	 * reset reloads card info and the file map while this is false; disconnect sets it back to
	 * false.
	 */
	private boolean selected = false;

	/**
	 * Raw index, mask and key-info records of this session's card, cached across calls. connect
	 * and saveContainerInfo clear them.
	 */
	private ArrayList<Byte> keyFileDataA = new ArrayList<Byte>();

	private ArrayList<Byte> keyFileDataB = new ArrayList<Byte>();

	private ArrayList<Byte> keyFileDataC = new ArrayList<Byte>();

	/**
	 * Symmetric key handles created on the card in this session. createSymmetricKey, and
	 * exportSessionKey with the lowest flag bit set, add to it; destroySymmetricKey removes from
	 * it; checkKeyHandle accepts only handles that match an entry here.
	 */
	ArrayList<SymmetricKeyHandle> openKeyHandles = new ArrayList<SymmetricKeyHandle>();

	/**
	 * Reader taken from the command session, used for device open and close, reset, lock and raw
	 * APDUs; checkReaderReady guards those calls.
	 */
	public CardReader reader = null;

	public CardSession( cn.telvotec.mobile.opensdk.card.command.CardSession card )
	{
		this.card = card;
		// The reader is read from card here, so a null card throws a NullPointerException in the
		// constructor rather than failing later through checkCardReady.
		this.reader = card.getCardReader();
	}

	/**
	 * Chooses the file map from fileInfo.fileSystem: TEID_FS_101 gives FileMapV1 and TEID_FS_103
	 * gives FileMapV2. Any other value leaves fileSystem unchanged and returns the same error code
	 * that checkFileSystem uses. fileInfo must already be loaded, or this throws.
	 */
	private long initFileSystem()
	{
		long ret = 3759210533L;
		if( fileInfo.fileSystem == FileSystem.TEID_FS_101.getValue() )
		{
			fileSystem = new FileMapV1();
			ret = 0;
		}
		else if( fileInfo.fileSystem == FileSystem.TEID_FS_103.getValue() )
		{
			fileSystem = new FileMapV2();
			ret = 0;
		}
		return ret;
	}

	/**
	 * Selects the application and reads card info. A failed read drops any cached info. A
	 * successful read is stored only when nothing is cached, so the first good read stays in place
	 * until disconnect or a later failure clears it.
	 */
	public long loadCardInfo()
	{
		long ret = 0;
		ret = checkCardReady();
		if( ret != 0 )
			return ret;
		ret = card.selectApplication( false );
		if( ret != 0 )
			return ret;
		CardInfo info = new CardInfo();
		ret = card.readCardInfo( info );
		if( 0 != ret )
		{
			fileInfo = null;
			return ret;
		}
		if( fileInfo == null )
		{
			fileInfo = info;
		}
		return 0;
	}


	/**
	 * Reads the key slot count once per file map and stores it in fileSystem.keyCount, which
	 * bounds every slot loop in this class. It needs the card and the file map, and selects the
	 * application before reading.
	 */
	private long loadFileIds()
	{
		long ret = 0;

		ret = checkCardReady();
		if( ret != 0 )
			return ret;

		ret = checkFileSystem();
		if( ret != 0 )
			return ret;

		ret = card.selectApplication( false );
		if( ret != 0 )
			return ret;

		ArrayList<Byte> keySize = new ArrayList<Byte>();

		// -1 means the key count has not been read from the card yet
		if( fileSystem.keyCount == -1 )
		{
			// Asks for 1 byte. (byte)(ret & 0xFFFF) keeps only the low byte of the status, so a
			// status ending in 0x86 triggers one retry with length 0; the other readRecord calls
			// here use the same check.
			ret = card.readRecord( fileSystem.keyCountEntry.fileId, 0, 1, keySize );

			if( ret != 0 && ( (byte)( ret & 0xFFFF ) ) == (byte)0x86 )
			{
				ret = card.readRecord( fileSystem.keyCountEntry.fileId, 0, 0, keySize );
			}

			if( ret != 0 )
				return ret;

			// A successful read that returns no bytes still fails, because the count must come
			// from the first byte.
			if( keySize.size() < 1 )
				return 3759210515L;

			// The first byte read is the slot count; for example, 0x08 gives eight slots for the
			// later loops.
			fileSystem.keyCount = keySize.get( 0 );
		}
		return 0;
	}

	/**
	 * Copies field by field into the caller's object. cardId and issuerCode are copied into des's
	 * own arrays, which must be at least as long as fileInfo's; the other fields are assigned.
	 */
	private void copyCardInfo( CardInfo des )
	{
		des.version = fileInfo.version;
		des.cardType = fileInfo.cardType;
		des.chipType = fileInfo.chipType;
		System.arraycopy( fileInfo.cardId, 0, des.cardId, 0, fileInfo.cardId.length );
		System.arraycopy( fileInfo.issuerCode, 0, des.issuerCode, 0, fileInfo.issuerCode.length );
		des.hashItems = fileInfo.hashItems;
		des.totalSpace = fileInfo.totalSpace;
		des.freeSpace = fileInfo.freeSpace;
		des.maxPinRetry = fileInfo.maxPinRetry;
		des.maxContainerCount = fileInfo.maxContainerCount;
		des.fileSystem = fileInfo.fileSystem;
		des.userAsymAlg = fileInfo.userAsymAlg;
	}

	/**
	 * Fetches device status through selectApp only when none is cached. keyInfo is assigned before
	 * selectApp runs, so it stays set even when that call returns an error.
	 */
	public long loadDeviceInfo()
	{
		long ret = 0;

		ret = checkCardReady();
		if( ret != 0 )
			return ret;

		if( keyInfo != null )
			return 0;

		keyInfo = new CardStatusInfo();

		ret = card.selectApp( keyInfo );
		if( ret != 0 )
			return ret;
		return 0;
	}

	/**
	 * Appends a keyLen-byte block to arrList: 0x00, a block-type byte (1 for TEID_PADDING_TYPE_1,
	 * 2 for type 2), keyLen - len - 3 bytes of 0xFF, 0x00, then the data. For example, keyLen 128
	 * with 20 data bytes gives 0x00 0x01, 105 bytes of 0xFF, 0x00 and the 20 bytes, 128 in all.
	 * Data longer than keyLen - 11 is rejected, so at least eight filler bytes remain.
	 */
	private long padData( byte[] inData, int keyLen, PaddingType padding, ArrayList<Byte> arrList )
	{
		long ret = 0;

		byte[] hashData = new byte[keyLen];

		if( padding != PaddingType.TEID_PADDING_TYPE_1 && padding != PaddingType.TEID_PADDING_TYPE_2 )
		{
			ret = 3759210547L;
			return ret;
		}

		if( inData == null )
		{
			ret = 3759210548L;
			return ret;
		}

		if( inData.length > ( keyLen - 11 ) )
		{
			ret = 3759210548L;
			return ret;
		}

		Arrays.fill( hashData, (byte)0 );

		int count = keyLen - inData.length - 3;

		ArrayList<Byte> temp;
		temp = new ArrayList<Byte>();

		for( int i = 0; i < count; i++ )
		{
			temp.add( (byte)0xFF );
		}

		arrList.add( (byte)0 );

		if( padding == PaddingType.TEID_PADDING_TYPE_1 )
		{
			arrList.add( (byte)1 );
		}
		else
		{
			arrList.add( (byte)2 );
		}

		arrList.addAll( temp );
		arrList.add( (byte)0 );
		arrList.addAll( ByteUtils.toByteList( inData ) );
		return ret;
	}

	/**
	 * Reverses padData's layout. It checks the leading 0x00 and the block-type byte for the
	 * padding type, scans from index 2 to the first 0x00, and appends every byte after that
	 * separator to arrList. For example, 00 01 FF FF 00 AA BB yields AA BB.
	 */
	private long unpadData( byte[] inData, int keyLen, PaddingType padding, ArrayList<Byte> arrList )
	{
		if( padding != PaddingType.TEID_PADDING_TYPE_1 && padding != PaddingType.TEID_PADDING_TYPE_2 )
		{
			return 3759210547L;
		}

		if( inData == null )
		{
			return 3759210548L;
		}

		// inData must hold at least two bytes; a shorter array throws
		// ArrayIndexOutOfBoundsException at these checks.
		if( inData[0] != 0x00 )
		{
			return 3759210549L;
		}

		if( padding == PaddingType.TEID_PADDING_TYPE_1 )
		{
			if( inData[1] != 1 )
			{
				return 3759210549L;
			}
		}

		if( padding == PaddingType.TEID_PADDING_TYPE_2 )
		{
			if( inData[1] != 2 )
			{
				return 3759210549L;
			}
		}

		int i = 2;
		while( true )
		{
			if( i >= inData.length )
				break;
			if( inData[i] == 0x00 )
				break;
			i++;
		}

		// No 0x00 separator after the header: the block is rejected and arrList is left unchanged.
		if( i == inData.length )
		{
			return 53L;
		}

		i++;
		while( i < inData.length )
		{
			arrList.add( inData[i] );
			i++;
		}
		return 0;
	}

	/**
	 * Block size in bytes for each algorithm. For RSA it is the modulus bits divided by 8 (1024
	 * gives 128, 1280 gives 160, 2048 gives 256); SM2 gives 64. Any other value gives 0, and a
	 * null alg throws from the enum switch.
	 */
	private int keyLengthOf( AsymmetricAlg alg )
	{
		switch( alg )
		{
		case TEID_ALG_RSA1024:
			return 128;
		case TEID_ALG_RSA1280:
			return 160;
		case TEID_ALG_RSA2048:
			return 256;
		case TEID_ALG_SM2:
			return 64;
		default:
			return 0;
		}
	}

	/**
	 * The check helpers return 0 when their condition holds and an error code otherwise; callers
	 * return that code unchanged.
	 */
	private long checkReaderReady()
	{
		if( reader == null )
		{
			return 3759210499L;
		}
		else
		{
			return 0;
		}
	}

	private long checkCardReady()
	{
		if( card == null )
		{
			return 3759210499L;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * generateRandom depends on this, so device info must have been loaded by getState, connect or
	 * loadDeviceInfo before random bytes can be drawn.
	 */
	private long checkDeviceInfo()
	{
		if( keyInfo == null )
		{
			return 3759210577L;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Null and empty strings give the same error code.
	 */
	private long checkNotEmpty( String p )
	{
		if( p == null || p.length() == 0 ) return 3759210501L;
		return 0;
	}

	/**
	 * The format rule is in ByteUtils.isValidPin; a null or empty pin fails before that check
	 * runs, with the same code.
	 */
	private long checkPin( String pin )
	{
		long ret = 0;

		ret = checkNotEmpty( pin );
		if( 0 != ret )
		{
			return ret;
		}

		if( !ByteUtils.isValidPin( pin ) )
		{
			return 3759210501L;
		}
		return 0;
	}

	private long checkNotNull( Object p )
	{
		if( p == null )
		{
			return 3759210501L;
		}
		else
		{
			return 0;
		}
	}

	private long checkCardInfo()
	{
		if( fileInfo == null )
		{
			return 3759210531L;
		}
		else
		{
			return 0;
		}
	}

	private long checkFileSystem()
	{
		if( fileSystem == null )
		{
			return 3759210533L;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Container names are 1 to 40 bytes (TEID_NAME_LEN); a length of 0, or 41 and above, gets the
	 * same error code.
	 */
	private long checkLength( int len )
	{
		if( len == 0 || len > 40 )
		{
			return 3759210502L;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Only exchange and sign key types pass; null and any other type get the same error.
	 */
	private long checkKeyType( KeyType keytype )
	{
		if( keytype == null )
		{
			return 3759210513L;
		}

		switch( keytype )
		{
		case TEID_KEY_EXCHANGE:
		case TEID_SIGN:
			return 0;
		default:
			return 3759210513L;
		}
	}

	/**
	 * Turns findContainer's -1 (not found) into an error code. Any other value passes, and callers
	 * then use it as an array index.
	 */
	private long checkIndex( long index )
	{
		if( index == -1 ) return 3759210515L;
		return 0;
	}

	/**
	 * Only the user role is accepted; null and any other role get the same error.
	 */
	private long checkRole( RoleType role )
	{
		if( role == null ) return 3759210508L;

		switch( role )
		{
		case TEID_ROLE_USER:
			return 0;
		default:
			return 3759210508L;
		}
	}

	/**
	 * SM2 is accepted only for sign keys. Every other algorithm, and a null algorithm, passes for
	 * both key types.
	 */
	private long checkAlgKeyType( AsymmetricAlg alg, KeyType keytype )
	{
		if( alg == AsymmetricAlg.TEID_ALG_SM2 && keytype != KeyType.TEID_SIGN )
		{
			return 3759210534L;
		}
		else
		{
			return 0;
		}
	}


	/**
	 * Fills pInternalInfo from the three container files: the index masks, the 2-byte container
	 * mask and the key-info records. Each file is read from the card only when its cache list is
	 * empty. The file map and keyCount must be loaded by getState or reset first. containerCount
	 * ends as the number of slots whose mask bit is set, and slots with a clear bit are reset.
	 */
	private long loadContainerInfo( FileStore.FileTable pInternalInfo )
	{
		long ret = 0;

		ret = checkCardReady();
		if( ret != 0 )
			return ret;

		ret = checkFileSystem();
		if( ret != 0 )
			return ret;

		if( keyFileDataA.size() == 0 )
		{
			// The cached bytes are read only while the list is empty; connect and saveContainerInfo
			// empty it. The 24 bytes are twelve 2-byte masks, the layout serializeFileIndex writes.
			ret = card.readRecord( fileSystem.indexEntry.fileId, 0, 24, keyFileDataA );
			if( ret != 0 && ( (byte)( ret & 0xFFFF ) ) == (byte)0x86 )
			{
				ret = card.readRecord( fileSystem.indexEntry.fileId, 0, 0, keyFileDataA );
			}

			if( ret != 0 )
				return ret;
		}

		// parse runs on every call, whether the bytes were just read or came from the cache, so
		// each caller's fresh FileTable gets filled.
		pInternalInfo.fileIndex.parse( keyFileDataA );

		if( keyFileDataB.size() == 0 )
		{
			// Two bytes: the container mask, in the layout that saveContainerInfo writes with
			// shortToBytes.
			ret = card.readRecord( fileSystem.maskEntry.fileId, 0, 2, keyFileDataB );
			if( ret != 0 && ( (byte)( ret & 0xFFFF ) ) == (byte)0x86 )
			{
				ret = card.readRecord( fileSystem.maskEntry.fileId, 0, 0, keyFileDataB );
			}

			if( ret != 0 )
				return ret;
		}

		pInternalInfo.containerMask.parse( keyFileDataB );

		if( keyFileDataC.size() == 0 )
		{
			// One 60-byte record per key slot, so the slot count (fileSystem.keyCount) must be
			// loaded by loadFileIds before this call.
			ret = card.readRecord( fileSystem.keyInfoEntry.fileId, 0, 60 * fileSystem.keyCount, keyFileDataC );
			if( ret != 0 && ( (byte)( ret & 0xFFFF ) ) == (byte)0x86 )
			{
				ret = card.readRecord( fileSystem.keyInfoEntry.fileId, 0, 0, keyFileDataC );
			}
		}

		// When the key-info cache is reused, ret is still 0 from the earlier steps, so this check
		// only reports a failed key-info read.
		if( ret != 0 )
			return ret;

		int index = 0;
		byte[] abResBuffer = null;
		byte[] bResult = null;
		byte[] bResult1 = null;

		// Each set bit of the container mask marks a used 60-byte key info record
		for( int i = 0; i < fileSystem.keyCount; i++ )
		{
			// Only byte 0 of each intToBytes result is ANDed. Which mask bits that byte holds
			// depends on the byte order of ByteUtils.intToBytes.
			bResult = ByteUtils.intToBytes( pInternalInfo.containerMask.mask );

			bResult1 = ByteUtils.intToBytes( (int)Math.pow( 2.0, (double)i ) );

			abResBuffer = new byte[bResult.length];

			abResBuffer[0] = (byte)( bResult[0] & bResult1[0] );

			if( abResBuffer[0] != 0x0 )
			{
				// Slot i's record starts at byte 60 * i; for example, slot 3 starts at offset 180.
				pInternalInfo.keyInfos[i].parse( keyFileDataC, 60 * i );
				index++;
			}
			else
			{
				pInternalInfo.keyInfos[i].reset();
			}
		}
		pInternalInfo.containerCount = index;
		return ret;
	}

	/**
	 * Size in bytes of the container name field, both in key-info records and for name length
	 * checks.
	 */
	private final static int TEID_NAME_LEN = 40;

	/**
	 * Returns the slot index of the container whose 40-byte name matches. Returns -1 for a null,
	 * empty, over-long or unknown name. A name shorter than 40 bytes is zero-padded first (3 bytes
	 * become 3 plus 37 zeros), so stored names are compared as zero-padded 40-byte fields. Every
	 * slot is searched, as used slots need not be contiguous.
	 */
	private int findContainer( byte[] containerName, FileStore.FileTable pInternalInfo )
	{
		long ret = 0;

		ret = checkNotNull( containerName );
		if( ret != 0 )
			return -1;

		ret = checkLength( containerName.length );
		if( ret != 0 )
			return -1;

		byte[] tempName = null;

		if( containerName.length < TEID_NAME_LEN )
		{
			tempName = new byte[TEID_NAME_LEN];
			System.arraycopy( containerName, 0, tempName, 0, containerName.length );
		}

		// tempName stays null only for names of exactly 40 bytes, because checkLength has already
		// rejected longer ones.
		if( tempName == null )
		{
			for( int i = 0; i < fileSystem.keyCount; i++ )
			{
				if( containerName.length == TEID_NAME_LEN && ByteUtils.compare( containerName, pInternalInfo.keyInfos[i].name, TEID_NAME_LEN ) )
				{
					return i;
				}
				else if( containerName.length == pInternalInfo.keyInfos[i].name.length && ByteUtils.compare( containerName, pInternalInfo.keyInfos[i].name,
						containerName.length ) )
				{
					return i;
				}
			}
		}
		else
		{
			for( int i = 0; i < fileSystem.keyCount; i++ )
			{
				if( tempName.length == TEID_NAME_LEN && ByteUtils.compare( tempName, pInternalInfo.keyInfos[i].name, TEID_NAME_LEN ) )
				{
					return i;
				}
				else if( tempName.length == pInternalInfo.keyInfos[i].name.length && ByteUtils.compare( tempName, pInternalInfo.keyInfos[i].name,
						containerName.length ) )
				{
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Writes the index masks, then the container mask, then the key-info records. It stops at the
	 * first failure, and earlier writes stay on the card. The cached records are dropped first, so
	 * the next load reads what the card holds.
	 */
	private long saveContainerInfo( FileStore.FileTable internalInfo )
	{
		long ret = 0;

		ret = checkCardReady();
		if( ret != 0 )
			return ret;

		ret = checkNotNull( internalInfo );
		if( ret != 0 )
			return ret;

		ret = checkFileSystem();
		if( ret != 0 )
			return ret;

		clearKeyFileCaches();
		ret = card.updateBinary( fileSystem.indexEntry.fileId, 0, serializeFileIndex( internalInfo.fileIndex ), false );
		if( ret != 0 )
			return ret;

		// The container mask is written as 2 bytes, matching the 2-byte read in loadContainerInfo.
		ret = card.updateBinary( fileSystem.maskEntry.fileId, 0, ByteUtils.toByteList( ByteUtils.shortToBytes( internalInfo.containerMask.mask ) ), false );
		if( ret != 0 )
			return ret;

		// Every entry of keyInfos is written, 60 bytes each, so the length of the table's array
		// sets how many records go to the card.
		ret = card.updateBinary( fileSystem.keyInfoEntry.fileId, 0, serializeKeyInfos( internalInfo.keyInfos ), false );
		if( ret != 0 )
			return ret;

		return ret;
	}


	/**
	 * For the given algorithm, picks the lowest slot whose bit is clear in each of the public,
	 * private and certificate masks. It writes that slot's file id to each non-null out parameter,
	 * so callers pass null for kinds they don't need; a kind asked for with no free slot gives an
	 * error. The masks are not changed here; setFileBit marks a slot as used.
	 */
	private long findKeyFileIndexes( AsymmetricAlg alg, FileStore.FileTable pInternalInfo, FileStore.Tag objPublicKeyFileIndex,
			FileStore.Marker objPrivateKeyFileIndex, FileStore.Cursor objCertFileIndex )
	{
		long ret = 0;

		int iRSA1024PubKeyIndex = -1;
		int iRSA1024PrivKeyIndex = -1;
		int iRSA1024CertIndex = -1;

		int iRSA1280PubKeyIndex = -1;
		int iRSA1280PrivKeyIndex = -1;
		int iRSA1280CertIndex = -1;

		int iRSA2048PubKeyIndex = -1;
		int iRSA2048PrivKeyIndex = -1;
		int iRSA2048CertIndex = -1;

		int iSM2PubKeyIndex = -1;
		int iSM2PrivKeyIndex = -1;
		int iSM2CertIndex = -1;

		byte bAsymmetricValueBuffer = 0;
		byte bPrivateKeyValueBuffer = 0;
		byte bCertValueBuffer = 0;

		byte[] bResult = null;
		byte[] bResult1 = null;

		ret = checkFileSystem();
		if( ret != 0 )
			return ret;


		// Find the first free file slot of each kind for the algorithm
		for( int i = 0; i < fileSystem.keyCount; i++ )
		{
			// Bit i of each mask marks slot i's file as taken. As in loadContainerInfo, only byte
			// 0 of the intToBytes results is compared.
			bResult = ByteUtils.intToBytes( (int)Math.pow( 2.0, (double)i ) );

			if( alg == AsymmetricAlg.TEID_ALG_RSA1024 )
			{
				bResult1 = ByteUtils.intToBytes( pInternalInfo.fileIndex.rsa1024PublicKeyMask );
				bAsymmetricValueBuffer = (byte)( bResult[0] & bResult1[0] );
				bResult1 = ByteUtils.intToBytes( pInternalInfo.fileIndex.rsa1024PrivateKeyMask );
				bPrivateKeyValueBuffer = (byte)( bResult[0] & bResult1[0] );
				bResult1 = ByteUtils.intToBytes( pInternalInfo.fileIndex.rsa1024CertMask );
				bCertValueBuffer = (byte)( bResult[0] & bResult1[0] );

				if( iRSA1024PubKeyIndex == -1 )
				{
					if( bAsymmetricValueBuffer == (byte)0 )
						iRSA1024PubKeyIndex = i;
				}

				if( iRSA1024PrivKeyIndex == -1 )
				{
					if( bPrivateKeyValueBuffer == (byte)0 )
						iRSA1024PrivKeyIndex = i;
				}

				if( iRSA1024CertIndex == -1 )
				{
					if( bCertValueBuffer == (byte)0 )
						iRSA1024CertIndex = i;
				}

			}
			else if( alg == AsymmetricAlg.TEID_ALG_RSA2048 )
			{
				bResult1 = ByteUtils.intToBytes( pInternalInfo.fileIndex.rsa2048PublicKeyMask );
				bAsymmetricValueBuffer = (byte)( bResult[0] & bResult1[0] );
				bResult1 = ByteUtils.intToBytes( pInternalInfo.fileIndex.rsa2048PrivateKeyMask );
				bPrivateKeyValueBuffer = (byte)( bResult[0] & bResult1[0] );
				bResult1 = ByteUtils.intToBytes( pInternalInfo.fileIndex.rsa2048CertMask );
				bCertValueBuffer = (byte)( bResult[0] & bResult1[0] );
				if( iRSA2048PubKeyIndex == -1 )
				{
					if( bAsymmetricValueBuffer == (byte)0 )
						iRSA2048PubKeyIndex = i;
				}
				if( iRSA2048PrivKeyIndex == -1 )
				{
					if( bPrivateKeyValueBuffer == (byte)0 )
						iRSA2048PrivKeyIndex = i;
				}
				if( iRSA2048CertIndex == -1 )
				{
					if( bCertValueBuffer == (byte)0 )
						iRSA2048CertIndex = i;
				}
			}

			else if( alg == AsymmetricAlg.TEID_ALG_SM2 )
			{
				bResult1 = ByteUtils.intToBytes( pInternalInfo.fileIndex.sm2PublicKeyMask );
				bAsymmetricValueBuffer = (byte)( bResult[0] & bResult1[0] );
				bResult1 = ByteUtils.intToBytes( pInternalInfo.fileIndex.sm2PrivateKeyMask );
				bPrivateKeyValueBuffer = (byte)( bResult[0] & bResult1[0] );
				bResult1 = ByteUtils.intToBytes( pInternalInfo.fileIndex.sm2CertMask );
				bCertValueBuffer = (byte)( bResult[0] & bResult1[0] );
				if( iSM2PubKeyIndex == -1 )
				{
					if( bAsymmetricValueBuffer == (byte)0 )
						iSM2PubKeyIndex = i;
				}
				if( iSM2PrivKeyIndex == -1 )
				{
					if( bPrivateKeyValueBuffer == (byte)0 )
						iSM2PrivKeyIndex = i;
				}
				if( iSM2CertIndex == -1 )
				{
					if( bCertValueBuffer == (byte)0 )
						iSM2CertIndex = i;
				}
			}

			else if( alg == AsymmetricAlg.TEID_ALG_RSA1280 )
			{
				bResult1 = ByteUtils.intToBytes( pInternalInfo.fileIndex.rsa1280PublicKeyMask );
				bAsymmetricValueBuffer = (byte)( bResult[0] & bResult1[0] );
				bResult1 = ByteUtils.intToBytes( pInternalInfo.fileIndex.rsa1280PrivateKeyMask );
				bPrivateKeyValueBuffer = (byte)( bResult[0] & bResult1[0] );
				bResult1 = ByteUtils.intToBytes( pInternalInfo.fileIndex.rsa1280CertMask );
				bCertValueBuffer = (byte)( bResult[0] & bResult1[0] );
				if( iRSA1280PubKeyIndex == -1 )
				{
					if( bAsymmetricValueBuffer == (byte)0 )
						iRSA1280PubKeyIndex = i;
				}
				if( iRSA1280PrivKeyIndex == -1 )
				{
					if( bPrivateKeyValueBuffer == (byte)0 )
						iRSA1280PrivKeyIndex = i;
				}
				if( iRSA1280CertIndex == -1 )
				{
					if( bCertValueBuffer == (byte)0 )
						iRSA1280CertIndex = i;
				}
			}
		}


		// If any kind asked for (a non-null out parameter) has no free slot, the whole call fails
		// before any out parameter is written.
		if( alg == AsymmetricAlg.TEID_ALG_RSA1024 )
		{
			if( objPublicKeyFileIndex != null && iRSA1024PubKeyIndex == -1 || objPrivateKeyFileIndex != null && iRSA1024PrivKeyIndex == -1
					|| objCertFileIndex != null && iRSA1024CertIndex == -1 )
				return 3759210509L;

			// Each algorithm uses its own file lists, indexed by the free slot: RSA1024 the first
			// lists, RSA1280 the second, RSA2048 the third and SM2 the fourth.
			if( objPublicKeyFileIndex != null )
				objPublicKeyFileIndex.fileId = fileSystem.publicKeyEntries.get( iRSA1024PubKeyIndex ).fileId;

			if( objPrivateKeyFileIndex != null )
				objPrivateKeyFileIndex.fileId = fileSystem.privateKeyEntries.get( iRSA1024PrivKeyIndex ).fileId;

			if( objCertFileIndex != null )
				objCertFileIndex.fileId = fileSystem.certEntries.get( iRSA1024CertIndex ).fileId;
		}
		else if( alg == AsymmetricAlg.TEID_ALG_RSA2048 )
		{
			if( objPublicKeyFileIndex != null && iRSA2048PubKeyIndex == -1 || objPrivateKeyFileIndex != null && iRSA2048PrivKeyIndex == -1
					|| objCertFileIndex != null && iRSA2048CertIndex == -1 )
				return 3759210509L;

			if( objPublicKeyFileIndex != null )
				objPublicKeyFileIndex.fileId = fileSystem.thirdPublicKeyEntries.get( iRSA2048PubKeyIndex ).fileId;

			if( objPrivateKeyFileIndex != null )
				objPrivateKeyFileIndex.fileId = fileSystem.thirdPrivateKeyEntries.get( iRSA2048PrivKeyIndex ).fileId;

			if( objCertFileIndex != null )
				objCertFileIndex.fileId = fileSystem.thirdCertEntries.get( iRSA2048CertIndex ).fileId;
		}
		else if( alg == AsymmetricAlg.TEID_ALG_SM2 )
		{
			if( objPublicKeyFileIndex != null && iSM2PubKeyIndex == -1 || objPrivateKeyFileIndex != null && iSM2PrivKeyIndex == -1
					|| objCertFileIndex != null && iSM2CertIndex == -1 )
				return 3759210509L;

			if( objPublicKeyFileIndex != null )
				objPublicKeyFileIndex.fileId = fileSystem.fourthPublicKeyEntries.get( iSM2PubKeyIndex ).fileId;

			if( objPrivateKeyFileIndex != null )
				objPrivateKeyFileIndex.fileId = fileSystem.fourthPrivateKeyEntries.get( iSM2PrivKeyIndex ).fileId;

			if( objCertFileIndex != null )
				objCertFileIndex.fileId = fileSystem.fourthCertEntries.get( iSM2CertIndex ).fileId;
		}
		else if( alg == AsymmetricAlg.TEID_ALG_RSA1280 )

		{
			if( objPublicKeyFileIndex != null && iRSA1280PubKeyIndex == -1 || objPrivateKeyFileIndex != null && iRSA1280PrivKeyIndex == -1
					|| objCertFileIndex != null && iRSA1280CertIndex == -1 )
				return 3759210509L;

			if( objPublicKeyFileIndex != null )
				objPublicKeyFileIndex.fileId = fileSystem.secondPublicKeyEntries.get( iRSA1280PubKeyIndex ).fileId;

			if( objPrivateKeyFileIndex != null )
				objPrivateKeyFileIndex.fileId = fileSystem.secondPrivateKeyEntries.get( iRSA1280PrivKeyIndex ).fileId;

			if( objCertFileIndex != null )
				objCertFileIndex.fileId = fileSystem.secondCertEntries.get( iRSA1280CertIndex ).fileId;
		}

		// An algorithm outside the four branches, including null, returns 0 without writing any
		// out parameter.
		return ret;
	}


	/**
	 * Finds the slot i whose file id equals iFileID and sets or clears bit i of the matching mask.
	 * Each slot is checked against the certificate, private and public lists of RSA1024, RSA1280,
	 * RSA2048 and SM2, in that order. Every list must hold at least one entry per slot. An id
	 * found nowhere returns an error and changes no mask.
	 */
	private long setFileBit( FileStore.FileTable pInternalInfo, int iFileID, boolean bIsSet )
	{
		long ret = 0;
		int iRet = -1;
		short wValue = 0;

		ret = checkFileSystem();
		if( ret != 0 )
			return ret;

		for( int i = 0; i < fileSystem.keyCount; i++ )
		{
			if( iFileID == fileSystem.certEntries.get( i ).fileId )
			{
				iRet = i;
				// wValue is 2^i as a 16-bit mask; slot 3 gives 0x0008. Setting ORs it in, and
				// clearing ANDs the mask with its complement, 0xFFF7 here.
				wValue = (short)( (short)( Math.pow( 2.0, (double)i ) ) & 0xFFFF );
				if( bIsSet )
				{
					pInternalInfo.fileIndex.rsa1024CertMask |= wValue;
				}
				else
				{
					pInternalInfo.fileIndex.rsa1024CertMask &= (short)( ~( wValue & 0xFFFF ) );
				}
				break;
			}

			else if( iFileID == fileSystem.privateKeyEntries.get( i ).fileId )
			{
				iRet = i;
				wValue = (short)( (short)( Math.pow( 2.0, (double)i ) ) & 0xFFFF );
				if( bIsSet )
				{
					pInternalInfo.fileIndex.rsa1024PrivateKeyMask |= wValue;
				}
				else
				{
					pInternalInfo.fileIndex.rsa1024PrivateKeyMask &= (short)( ~( wValue & 0xFFFF ) );
				}
				break;
			}

			else if( iFileID == fileSystem.publicKeyEntries.get( i ).fileId )
			{
				iRet = i;
				wValue = (short)( (int)Math.pow( 2.0, (double)i ) & 0xFFFF );
				if( bIsSet )
				{
					pInternalInfo.fileIndex.rsa1024PublicKeyMask |= wValue;
				}
				else
				{
					pInternalInfo.fileIndex.rsa1024PublicKeyMask &= (short)( ~( wValue & 0xFFFF ) );
				}
				break;
			}

			else if( iFileID == fileSystem.secondCertEntries.get( i ).fileId )
			{
				iRet = i;
				wValue = (short)( (short)( Math.pow( 2.0, (double)i ) ) & 0xFFFF );
				if( bIsSet )
				{
					pInternalInfo.fileIndex.rsa1280CertMask |= wValue;
				}
				else
				{
					pInternalInfo.fileIndex.rsa1280CertMask &= (short)( ~( wValue & 0xFFFF ) );
				}
				break;
			}

			else if( iFileID == fileSystem.secondPrivateKeyEntries.get( i ).fileId )
			{
				iRet = i;
				wValue = (short)( (short)( Math.pow( 2.0, (double)i ) ) & 0xFFFF );
				if( bIsSet )
				{
					pInternalInfo.fileIndex.rsa1280PrivateKeyMask |= wValue;
				}
				else
				{
					pInternalInfo.fileIndex.rsa1280PrivateKeyMask &= (short)( ~( wValue & 0xFFFF ) );
				}
				break;
			}

			else if( iFileID == fileSystem.secondPublicKeyEntries.get( i ).fileId )
			{
				iRet = i;
				wValue = (short)( (short)( Math.pow( 2.0, (double)i ) ) & 0xFFFF );
				if( bIsSet )
				{
					pInternalInfo.fileIndex.rsa1280PublicKeyMask |= wValue;
				}
				else
				{
					pInternalInfo.fileIndex.rsa1280PublicKeyMask &= (short)( ~( wValue & 0xFFFF ) );
				}
				break;
			}

			else if( iFileID == fileSystem.thirdCertEntries.get( i ).fileId )
			{
				iRet = i;
				wValue = (short)( (short)( Math.pow( 2.0, (double)i ) ) & 0xFFFF );
				if( bIsSet )
				{
					pInternalInfo.fileIndex.rsa2048CertMask |= wValue;
				}
				else
				{
					pInternalInfo.fileIndex.rsa2048CertMask &= (short)( ~( wValue & 0xFFFF ) );
				}
				break;
			}

			else if( iFileID == fileSystem.thirdPrivateKeyEntries.get( i ).fileId )
			{
				iRet = i;
				wValue = (short)( (short)( Math.pow( 2.0, (double)i ) ) & 0xFFFF );
				if( bIsSet )
				{
					pInternalInfo.fileIndex.rsa2048PrivateKeyMask |= wValue;
				}
				else
				{
					pInternalInfo.fileIndex.rsa2048PrivateKeyMask &= (short)( ~( wValue & 0xFFFF ) );
				}
				break;
			}

			else if( iFileID == fileSystem.thirdPublicKeyEntries.get( i ).fileId )
			{
				iRet = i;
				wValue = (short)( (short)( Math.pow( 2.0, (double)i ) ) & 0xFFFF );
				if( bIsSet )
				{
					pInternalInfo.fileIndex.rsa2048PublicKeyMask |= wValue;
				}
				else
				{
					pInternalInfo.fileIndex.rsa2048PublicKeyMask &= (short)( ~( wValue & 0xFFFF ) );
				}
				break;
			}

			else if( iFileID == fileSystem.fourthCertEntries.get( i ).fileId )
			{
				iRet = i;
				wValue = (short)( (short)( Math.pow( 2.0, (double)i ) ) & 0xFFFF );
				if( bIsSet )
				{
					pInternalInfo.fileIndex.sm2CertMask |= wValue;
				}
				else
				{
					pInternalInfo.fileIndex.sm2CertMask &= (short)( ~( wValue & 0xFFFF ) );
				}
				break;
			}

			else if( iFileID == fileSystem.fourthPrivateKeyEntries.get( i ).fileId )
			{
				iRet = i;
				wValue = (short)( (short)( Math.pow( 2.0, (double)i ) ) & 0xFFFF );
				if( bIsSet )
				{
					pInternalInfo.fileIndex.sm2PrivateKeyMask |= wValue;
				}
				else
				{
					pInternalInfo.fileIndex.sm2PrivateKeyMask &= (short)( ~( wValue & 0xFFFF ) );
				}
				break;
			}

			else if( iFileID == fileSystem.fourthPublicKeyEntries.get( i ).fileId )
			{
				iRet = i;
				wValue = (short)( (short)( Math.pow( 2.0, (double)i ) ) & 0xFFFF );
				if( bIsSet )
				{
					pInternalInfo.fileIndex.sm2PublicKeyMask |= wValue;
				}
				else
				{
					pInternalInfo.fileIndex.sm2PublicKeyMask &= (short)( ~( wValue & 0xFFFF ) );
				}
				break;
			}
		}

		if( iRet == -1 )
		{
			return 3759210512L;
		}

		return ret;
	}

	/**
	 * Same error code as checkLength but with no upper bound; it is used for certificate lengths
	 * and key values.
	 */
	private long checkNonZero( int len )
	{
		if( len == 0 )
		{
			return 3759210502L;
		}
		else
		{
			return 0;
		}
	}


	/**
	 * Writes the twelve 16-bit masks in a fixed order, 24 bytes in all. For RSA1024, RSA2048, SM2
	 * and then RSA1280 it writes the certificate, private and public masks. loadContainerInfo
	 * hands the same 24 bytes to fileIndex.parse, so this order must match that parser.
	 */
	public static ArrayList<Byte> serializeFileIndex( FileStore.FileIndex fileindex )
	{
		ArrayList<Byte> buffer = new ArrayList<Byte>();
		buffer.addAll( ByteUtils.toByteList( ByteUtils.shortToBytes( fileindex.rsa1024CertMask ) ) );
		buffer.addAll( ByteUtils.toByteList( ByteUtils.shortToBytes( fileindex.rsa1024PrivateKeyMask ) ) );
		buffer.addAll( ByteUtils.toByteList( ByteUtils.shortToBytes( fileindex.rsa1024PublicKeyMask ) ) );
		buffer.addAll( ByteUtils.toByteList( ByteUtils.shortToBytes( fileindex.rsa2048CertMask ) ) );
		buffer.addAll( ByteUtils.toByteList( ByteUtils.shortToBytes( fileindex.rsa2048PrivateKeyMask ) ) );
		buffer.addAll( ByteUtils.toByteList( ByteUtils.shortToBytes( fileindex.rsa2048PublicKeyMask ) ) );
		buffer.addAll( ByteUtils.toByteList( ByteUtils.shortToBytes( fileindex.sm2CertMask ) ) );
		buffer.addAll( ByteUtils.toByteList( ByteUtils.shortToBytes( fileindex.sm2PrivateKeyMask ) ) );
		buffer.addAll( ByteUtils.toByteList( ByteUtils.shortToBytes( fileindex.sm2PublicKeyMask ) ) );
		buffer.addAll( ByteUtils.toByteList( ByteUtils.shortToBytes( fileindex.rsa1280CertMask ) ) );
		buffer.addAll( ByteUtils.toByteList( ByteUtils.shortToBytes( fileindex.rsa1280PrivateKeyMask ) ) );
		buffer.addAll( ByteUtils.toByteList( ByteUtils.shortToBytes( fileindex.rsa1280PublicKeyMask ) ) );
		return buffer;
	}

	/**
	 * Each 60-byte record holds a 40-byte name, one code byte each for the exchange and sign
	 * algorithms (0 for none), six 2-byte file ids, two zero bytes and 4 bytes of attributes.
	 */
	public static ArrayList<Byte> serializeKeyInfos( FileStore.KeyFileInfo[] infos )
	{
		ArrayList<Byte> buffer = new ArrayList<Byte>();
		for( int i = 0; i < infos.length; i++ )
		{
			// The name array is written as is, so each name must be 40 bytes long to keep the
			// records 60 bytes apart.
			buffer.addAll( ByteUtils.toByteList( infos[i].name ) );
			// Algorithm codes: RSA1024 0x01, RSA2048 0x02, SM2 0x04 and RSA1280 0x20. A null
			// algorithm writes 0. The sign algorithm below uses the same codes.
			if( infos[i].exchangeAlg == null ) buffer.add( (byte)0 );
			else switch( infos[i].exchangeAlg )
			{
			case TEID_ALG_RSA1024:
				buffer.add( (byte)0x0001 );
				break;
			case TEID_ALG_RSA1280:
				buffer.add( (byte)0x0020 );
				break;
			case TEID_ALG_RSA2048:
				buffer.add( (byte)0x0002 );
				break;
			case TEID_ALG_SM2:
				buffer.add( (byte)0x0004 );
				break;
			default:
				break;
			}

			if( infos[i].signAlg == null ) buffer.add( (byte)0 );
			else switch( infos[i].signAlg )
			{
			case TEID_ALG_RSA1024:
				buffer.add( (byte)0x0001 );
				break;
			case TEID_ALG_RSA1280:
				buffer.add( (byte)0x0020 );
				break;
			case TEID_ALG_RSA2048:
				buffer.add( (byte)0x0002 );
				break;
			case TEID_ALG_SM2:
				buffer.add( (byte)0x0004 );
				break;
			default:
				break;
			}

			buffer.addAll( ByteUtils.toByteList( ByteUtils.shortToBytes( infos[i].exchangeCertFile ) ) );
			buffer.addAll( ByteUtils.toByteList( ByteUtils.shortToBytes( infos[i].exchangePrivateKeyFile ) ) );
			buffer.addAll( ByteUtils.toByteList( ByteUtils.shortToBytes( infos[i].exchangePublicKeyFile ) ) );
			buffer.addAll( ByteUtils.toByteList( ByteUtils.shortToBytes( infos[i].signCertFile ) ) );
			buffer.addAll( ByteUtils.toByteList( ByteUtils.shortToBytes( infos[i].signPrivateKeyFile ) ) );
			buffer.addAll( ByteUtils.toByteList( ByteUtils.shortToBytes( infos[i].signPublicKeyFile ) ) );

			// Two zero bytes come before the 4-byte attributes, which keeps each record at 40 + 2
			// + 12 + 2 + 4 = 60 bytes.
			buffer.addAll( ByteUtils.toByteList( new byte[2] ) );
			buffer.addAll( ByteUtils.toByteList( ByteUtils.intToBytes( infos[i].attributes ) ) );
		}
		return buffer;
	}


	/**
	 * Empties the three record caches so that the next loadContainerInfo rereads the card; connect
	 * and saveContainerInfo call it.
	 */
	private void clearKeyFileCaches()
	{
		if( keyFileDataA != null && keyFileDataA.size() > 0 ) keyFileDataA.clear();
		if( keyFileDataB != null && keyFileDataB.size() > 0 ) keyFileDataB.clear();
		if( keyFileDataC != null && keyFileDataC.size() > 0 ) keyFileDataC.clear();
	}

	/**
	 * Parses a select response into keyInfo, creating it first if absent. Unlike loadDeviceInfo,
	 * it parses into the existing object even when device info is already cached.
	 */
	public long parseResponse( byte[] resp )
	{
		long ret = 0;
		if( keyInfo == null )
		{
			keyInfo = new CardStatusInfo();
		}
		ret = card.parseAppInfo( resp, keyInfo );
		return ret;
	}

	/**
	 * Opens the device only when getDeviceState reports non-zero, then loads device info from the
	 * select response if there is one. The cached getState result and the shared record caches are
	 * cleared in either case, so the next state check and container lookup reread the card.
	 */
	public long connect( int flags )
	{
		long ret = 0;

		loggedIn = false;
		verified = false;

		ret = checkReaderReady();
		if( ret != 0 ) return ret;

		if( 0 != reader.getDeviceState() )
		{
			ret = reader.openDevice();
			if( ret != 0 ) return ret;

			byte[] selectRecv = reader.getSelectResponse();

			// A null select response skips parsing, so keyInfo keeps whatever it held.
			if( selectRecv != null )
			{
				ret = parseResponse( selectRecv );
				if( ret != 0 ) return ret;
			}
		}
		clearKeyFileCaches();
		return ret;
	}

	/**
	 * Clears info and copies the cached card info into it; nothing is read from the card.
	 * getState, reset or loadCardInfo must have run first, or the card-info error is returned.
	 */
	public long getCardInfo( CardInfo info )
	{
		long ret = 0;

		ret = checkReaderReady();
		if( ret != 0 ) return ret;

		ret = checkNotNull( info );
		if( ret != 0 ) return ret;

		ret = checkCardInfo();
		if( ret != 0 ) return ret;

		info.clear();

		copyCardInfo( info );

		ret = 0;
		return ret;
	}

	/**
	 * With cached device info, copies the version, card type and chip code into new objects and
	 * assigns options, features and capabilities directly. If the cached version is invalid,
	 * nothing is copied and 0 is still returned. Without a cache, it reads straight into info
	 * through selectApp and does not keep the result.
	 */
	public long getDeviceInfo( CardStatusInfo info )
	{
		long ret = 0;

		ret = checkCardReady();
		if( ret != 0 ) return ret;

		ret = checkNotNull( info );
		if( ret != 0 ) return ret;

		if( keyInfo != null )
		{
			if( keyInfo.version.isValid() )
			{
				info.version = new VersionInfo( keyInfo.version.toString() );
				info.cardType = new CardTypeCode( keyInfo.cardType.getCode() );
				info.chipCode = new ChipCode( keyInfo.chipCode.getCode() );
				info.options = keyInfo.options;
				info.features = keyInfo.features;
				info.capabilities = keyInfo.capabilities;
			}
		}
		else
		{
			ret = card.selectApp( info );
		}
		return ret;
	}

	/**
	 * Reports whether the card application is ready. The first call that gets past selection runs
	 * the load chain below and stores the answer in loggedIn with verified set. Later calls return
	 * that answer without touching the card until connect or disconnect.
	 */
	public long getState( VerifyResult result )
	{
		long ret = 0;
		ret = checkReaderReady();
		if( ret != 0 ) return ret;

		ret = checkNotNull( result );
		if( ret != 0 ) return ret;

		if( verified )
		{
			result.verified = loggedIn;
			ret = 0;
			return ret;
		}

		result.verified = false;
		loggedIn = false;

		ret = checkCardReady();
		if( ret != 0 ) return ret;

		ret = card.selectApplication( false );

		if( ret != 0 )
		{
			// Errors whose low 16 bits are 1 or 0x22, or whose upper 16 bits equal the constant in
			// the third test, are returned as errors. Any other selection failure is cached as a
			// not-verified result and reported as success.
			if( 1l != ( ret & 0xFFFF ) &&
			    0x00000022l != ( ret & 0xFFFF ) &&
			    3759472640L != ( ret & 0xFFFF0000 ) )
			{
				result.verified = false;
				loggedIn = false;
				verified = true;
				ret = 0;
				return ret;
			}
			else
			{
				return ret;
			}
		}

		// The order matters. initFileSystem reads fileInfo.fileSystem, and loadFileIds
		// needs fileSystem. generateRandom needs the keyInfo loaded here, and sign and verify need
		// fileInfo.
		ret = loadCardInfo();
		if( ret != 0 ) return ret;

		ret = initFileSystem();
		if( ret != 0 ) return ret;

		ret = loadFileIds();
		if( ret != 0 ) return ret;

		ret = loadDeviceInfo();
		if( ret != 0 ) return ret;

		// Passes the loaded device info to the command session before marking the card as ready.
		card.setAppInfo( keyInfo );

		result.verified = true;
		loggedIn = true;
		verified = true;
		return 0;
	}

	/**
	 * Hashes a card file in place by its id. The application is selected first, and fileID is
	 * passed through unchecked.
	 */
	public long hashFile( HashAlg alg, int fileID )
	{
		long ret = 0;

		ret = checkCardReady();
		if( ret != 0 ) return ret;

		ret = checkNotNull( alg );
		if( ret != 0 ) return ret;

		ret = card.selectApplication( false );
		if( ret != 0 ) return ret;

		ret = card.hashFile( alg, fileID );
		return ret;
	}

	/**
	 * Unlike hashFile, this does not select the application before sending the data.
	 */
	public long hashData( HashAlg alg, byte[] input )
	{
		long ret = 0;

		ret = checkNotNull( alg );
		if( ret != 0 )
			return ret;

		ret = checkNotNull( input );
		if( ret != 0 )
			return ret;

		ret = checkCardReady();
		if( ret != 0 )
			return ret;
		ret = card.hashData( alg, input );
		return ret;
	}

	/**
	 * Sends the final data block and receives the digest into result; like hashData, it does not
	 * select the application first.
	 */
	public long hashUpdate( HashAlg alg, byte[] lastInput, ApduBuffer result )
	{
		long ret = 0;

		ret = checkNotNull( alg );
		if( ret != 0 )
			return ret;

		ret = checkNotNull( lastInput );
		if( ret != 0 )
			return ret;

		ret = checkNotNull( result );
		if( ret != 0 )
			return ret;

		ret = checkCardReady();
		if( ret != 0 )
			return ret;

		ret = card.hashDataWithResult( alg, lastInput, result );
		return ret;
	}

	/**
	 * Clears the state flags and device info, destroys open symmetric keys if the device can be
	 * reopened, then closes the device. The file map, card info and selected are cleared only
	 * after closeDevice succeeds.
	 */
	public long disconnect( int flags )
	{
		long ret = 0;

		loggedIn = false;
		verified = false;
		keyInfo = null;

		ret = checkReaderReady();
		if( ret != 0 ) return ret;

		if( this.openKeyHandles.size() > 0 )
		{
			// The device is reopened only to destroy keys; if it cannot be opened, the handles
			// stay in the list.
			if( ( 0 == reader.openDevice() ) )
			{
				// Always passes entry 0, because destroySymmetricKey removes a handle only on
				// success. A failing handle is therefore retried, and the loop stops after five
				// attempts.
				for( int i = 0; i < 5 && this.openKeyHandles.size() > 0; i++ )
				{
					destroySymmetricKey( this.openKeyHandles.get( 0 ) );
				}
			}
		}

		ret = reader.closeDevice();
		if( ret != 0 ) return ret;

		fileSystem = null;
		fileInfo = null;
		selected = false;
		return 0;

	}

	/**
	 * While selected is false, reloads card info, the file map and the key count before resetting
	 * the reader. Cached card info is kept, because loadCardInfo stores a new read only when none
	 * is cached.
	 */
	public long reset( int flags )
	{
		long ret = 0;

		ret = checkReaderReady();
		if( ret != 0 ) return ret;

		if( !selected )
		{
			ret = checkCardReady();
			if( ret != 0 ) return ret;

			ret = card.selectApplication( false );
			if( ret != 0 ) return ret;

			ret = loadCardInfo();
			if( ret != 0 ) return ret;

			ret = initFileSystem();
			if( ret != 0 ) return ret;

			ret = loadFileIds();
			if( ret != 0 ) return ret;
		}

		ret = reader.reset();
		return ret;
	}

	/**
	 * Only checks the reader and forwards to it; the card session is not involved, and the same
	 * holds for unlock.
	 */
	public long lock( int flags )
	{
		long ret = 0;

		ret = checkReaderReady();
		if( ret != 0 ) return ret;

		ret = reader.lock();
		return ret;
	}

	public long unlock( int flags )
	{
		long ret = 0;

		ret = checkReaderReady();
		if( ret != 0 ) return ret;

		ret = reader.unlock();
		return ret;
	}

	/**
	 * Sends the command bytes as given and maps the status word. 0x9000 returns 0; any other value
	 * is ORed into 0xE0100000, so 0x6A82 becomes 0xE0106A82. state must be non-null, because
	 * state.data is read after the send.
	 */
	public long transmitApdu( byte[] cmd, ApduBuffer recv, ApduBuffer state, int flags )
	{
		long ret = 0;

		ret = checkReaderReady();
		if( ret != 0 )
		{
			return ret;
		}

		if( cmd == null || cmd.length == 0 )
		{
			return 3759210501L;
		}

		Apdu apdu = new Apdu( cmd.length );
		apdu.setRaw( cmd );

		ret = reader.sendApdu( apdu.getBytes(), recv, state );
		if( 0 != ret )
		{
			return ret;
		}

		int val = ByteUtils.bytesToInt( state.data );
		if( val != 0x9000 )
		{
			return ( (long)val | 0xE0100000L );
		}
		return 0;
	}


	/**
	 * Copies the 40-byte names of the first eight slots into containerList, including names of
	 * unused slots as reset by loadContainerInfo. containerList needs at least 8 rows of 40 bytes.
	 * Any index out of range, in either array, ends in the error caught below.
	 */
	public long listContainers( byte[][] containerList, int flags )
	{
		long ret = 0;

		ret = checkCardReady();
		if( ret != 0 )
			return ret;

		ret = checkNotNull( containerList );
		if( ret != 0 )
			return ret;

		ret = card.selectApplication( false );
		if( ret != 0 )
			return ret;

		FileStore.FileTable fileTable = new FileStore.FileTable();
		ret = loadContainerInfo( fileTable );
		if( ret != 0 )
			return ret;
		try
		{
			for( int i = 0; i < 8; i++ )
			{
				for( int j = 0; j < TEID_NAME_LEN; j++ )
				{
					containerList[i][j] = fileTable.keyInfos[i].name[j];
				}
			}
		}
		catch( ArrayIndexOutOfBoundsException e )
		{
			return 3759210524L;
		}
		return 0;
	}

	/**
	 * Looks up the named container and copies its two algorithms and its attributes into info;
	 * file ids are not returned. Container loading needs the file map from getState or reset.
	 */
	public long getContainerInfo( byte[] containerName, ContainerInfo info, int flags )
	{
		long ret = 0;
		ret = checkCardReady();
		if( ret != 0 )
			return ret;

		ret = checkNotNull( info );
		if( ret != 0 )
			return ret;

		ret = checkNotNull( containerName );
		if( ret != 0 )
			return ret;

		ret = checkLength( containerName.length );
		if( ret != 0 )
			return ret;

		ret = card.selectApplication( false );
		if( ret != 0 )
			return ret;

		FileStore.FileTable fileTable = new FileStore.FileTable();
		ret = loadContainerInfo( fileTable );
		if( ret != 0 )
			return ret;

		long index = -1;
		index = findContainer( containerName, fileTable );
		ret = checkIndex( index );

		if( ret != 0 )
			return ret;

		info.exchangeAlg = fileTable.keyInfos[(int)index].exchangeAlg;
		info.signAlg = fileTable.keyInfos[(int)index].signAlg;
		info.attributes = fileTable.keyInfos[(int)index].attributes;

		return 0;
	}

	/**
	 * Runs a public-key operation through card.verifySignature. A null containerName uses RSA1024
	 * with key file 0. Otherwise it uses the container's exchange or sign public key file and
	 * algorithm. For RSA keys, input shorter than the key is padded as block type 2 when isEncrypt
	 * is set. Output from a full-length input is unpadded as block type 1 when it is not. SM2 data
	 * passes through unchanged.
	 */
	public long rsaCrypt( byte[] containerName, boolean isEncrypt, KeyType keyType, ArrayList<Byte> dataIn,
			ArrayList<Byte> dataOut, int flags )
	{
		long ret = 0;
		FileStore.FileTable store = new FileStore.FileTable();
		short outkeynum = -1;
		AsymmetricAlg alg = AsymmetricAlg.TEID_ALG_RSA1024;
		AsymmetricAlg keyalg = null;
		ArrayList<Byte> signedData = new ArrayList<Byte>();
		ArrayList<Byte> paddingData = new ArrayList<Byte>();

		ArrayList<Byte> inData = new ArrayList<Byte>();

		ArrayList<Byte> unpadData = new ArrayList<Byte>();

		int keyLen = 0;

		ret = checkCardReady();
		if( ret != 0 )
			return ret;

		ret = card.selectApplication( false );
		if( ret != 0 )
			return ret;

		ret = checkNotNull( dataIn );
		if( ret != 0 )
			return ret;

		ret = checkNotNull( dataOut );
		if( ret != 0 )
			return ret;

		ret = loadContainerInfo( store );
		if( ret != 0 )
			return ret;

		if( containerName == null )
		{
			keyalg = alg;
			outkeynum = 0x00;
		}
		else
		{
			ret = checkLength( containerName.length );
			if( ret != 0 )
				return ret;

			long index = -1;
			index = findContainer( containerName, store );
			ret = checkIndex( index );
			if( ret != 0 )
				return ret;

			ret = checkKeyType( keyType );
			if( ret != 0 )
				return ret;

			ret = checkAlgKeyType( alg, keyType );
			if( ret != 0 )
				return ret;

			if( keyType == KeyType.TEID_KEY_EXCHANGE )
			{
				outkeynum = store.keyInfos[(int)index].exchangePublicKeyFile;
				keyalg = store.keyInfos[(int)index].exchangeAlg;
			}
			else if( keyType == KeyType.TEID_SIGN )
			{
				outkeynum = store.keyInfos[(int)index].signPublicKeyFile;
				keyalg = store.keyInfos[(int)index].signAlg;
			}
		}
		if( null == keyalg )
		{
			return 3759210513L;
		}

		inData.addAll( dataIn );

		keyLen = keyLengthOf( keyalg );

		// For example, RSA2048 (keyLen 256) with 100 input bytes and isEncrypt is padded to 256
		// bytes, while 256 input bytes are sent as they are.
		if( ( keyalg == alg || keyalg == AsymmetricAlg.TEID_ALG_RSA1280 || keyalg == AsymmetricAlg.TEID_ALG_RSA2048 ) && isEncrypt &&
		    ( inData.size() < keyLen ) )
		{
			ret = padData( ByteUtils.listToBytes( inData ), keyLen, PaddingType.TEID_PADDING_TYPE_2, paddingData );

			if( ret != 0 )
				return ret;
			signedData.addAll( paddingData );
		}
		else
		{
			signedData.addAll( inData );
		}

		ret = card.verifySignature( keyalg, outkeynum, ByteUtils.toByteList( ByteUtils.listToBytes( signedData ) ), unpadData );

		if( ret != 0 )
			return ret;

		if( ( keyalg == alg || keyalg == AsymmetricAlg.TEID_ALG_RSA1280 || keyalg == AsymmetricAlg.TEID_ALG_RSA2048 ) && !isEncrypt &&
		    ( inData.size() == keyLen ) )
		{

			// A failed unpad gets its own error code in place of unpadData's. paddingData is
			// reused as the output list; it is still empty here, because the pad branch and this
			// branch need opposite isEncrypt values.
			ret = unpadData( ByteUtils.listToBytes( unpadData ), keyLen, PaddingType.TEID_PADDING_TYPE_1, paddingData );
			if( ret != 0 )
				return 3759210504L;

			unpadData.clear();
			unpadData.addAll( paddingData );
		}

		for( int i = 0; i < unpadData.size(); i++ )
		{
			dataOut.add( unpadData.get( i ) );
		}
		unpadData.clear();

		return 0;
	}



	/**
	 * Signs with the container named by the GUID that getAlgorithmGuid picks for the card's user
	 * algorithm and file system version; fileInfo must be loaded by getState first.
	 */
	public long sign( ArrayList<Byte> dataIn, ArrayList<Byte> dataOut, int flags )
	{
		long ret = 0;
		ret = asymmetricCrypt( getAlgorithmGuid( fileInfo.userAsymAlg, fileInfo.fileSystem ), true, KeyType.TEID_SIGN, dataIn, dataOut, 0 );
		return ret;
	}

	/**
	 * Counterpart of sign through rsaCrypt, using the same GUID container. isEncrypt is false, so
	 * a full-length RSA result is unpadded as block type 1.
	 */
	public long verify( ArrayList<Byte> dataIn, ArrayList<Byte> dataOut, int flags )
	{
		long ret = 0;
		ret = rsaCrypt( getAlgorithmGuid( fileInfo.userAsymAlg, fileInfo.fileSystem ), false, KeyType.TEID_SIGN, dataIn, dataOut, 0 );
		return ret;
	}

	/**
	 * Maps the user algorithm type and file system version to a fixed GUID string that is used as
	 * a container name. Default or RSA gets the first GUID, and so does SM2 on TEID_FS_101; SM2 on
	 * TEID_FS_103 gets the second. Any other combination returns null. Each string is 38 ASCII
	 * characters, so in an ASCII-compatible charset it is 38 bytes, within the 40-byte name limit.
	 */
	byte[] getAlgorithmGuid( short shUserAsymAlgType, short shFileSystemVer )
	{
		byte[] pbAlgorithmGuid = null;
		if( shUserAsymAlgType == UserAsymmetricAlgType.TEID_USER_ASYM_ALG_DEFAULT.getValue() ||
		    ( shUserAsymAlgType == UserAsymmetricAlgType.TEID_USER_ASYM_ALG_RSA.getValue() ) )
		{
			pbAlgorithmGuid = "{4A7A26B1-ABA5-48ef-8B6A-24A4BA42E787}".getBytes();
		}
		else if( shUserAsymAlgType == UserAsymmetricAlgType.TEID_USER_ASYM_ALG_SM2.getValue() )
		{
			if( shFileSystemVer == FileSystem.TEID_FS_101.getValue() )
			{
				pbAlgorithmGuid = "{4A7A26B1-ABA5-48ef-8B6A-24A4BA42E787}".getBytes();
			}
			else if( shFileSystemVer == FileSystem.TEID_FS_103.getValue() )
			{
				pbAlgorithmGuid = "{A677D82B-35F5-4094-BC41-883EC0F67D79}".getBytes();
			}
		}
		return pbAlgorithmGuid;
	}

	/**
	 * Private-key operation through card.signData, using the named container's exchange or sign
	 * private key file. For RSA keys, input shorter than the key is padded as block type 1 when
	 * isEncrypt is set. Output from a full-length input is unpadded as block type 2 when it is
	 * not. SM2 passes through. containerName must not be null, since its length is read directly.
	 */
	public long asymmetricCrypt( byte[] containerName, boolean isEncrypt, KeyType keyType, ArrayList<Byte> dataIn,
			ArrayList<Byte> dataOut, int flags )
	{
		long ret = 0;
		AsymmetricAlg alg = AsymmetricAlg.TEID_ALG_RSA1024;
		AsymmetricAlg keyalg = null;
		short outkeynum = 0;
		FileStore.FileTable store = new FileStore.FileTable();
		ArrayList<Byte> signedData = new ArrayList<Byte>();
		ArrayList<Byte> unpadData = new ArrayList<Byte>();
		int keyLen = 0;
		ArrayList<Byte> paddingData = new ArrayList<Byte>();

		ret = checkCardReady();
		if( ret != 0 )
			return ret;

		ret = card.selectApplication( false );
		if( ret != 0 )
			return ret;

		ret = checkNotNull( dataIn );
		if( ret != 0 )
			return ret;

		ret = checkNotNull( dataOut );
		if( ret != 0 )
			return ret;

		ret = checkLength( containerName.length );
		if( ret != 0 )
			return ret;

		ret = checkKeyType( keyType );
		if( ret != 0 )
			return ret;

		ret = loadContainerInfo( store );
		if( ret != 0 )
			return ret;

		long index = -1;
		index = findContainer( containerName, store );
		ret = checkIndex( index );
		if( ret != 0 )
			return ret;

		if( keyType == KeyType.TEID_KEY_EXCHANGE )
		{
			outkeynum = store.keyInfos[(int)index].exchangePrivateKeyFile;
			keyalg = store.keyInfos[(int)index].exchangeAlg;
		}
		else if( keyType == KeyType.TEID_SIGN )
		{
			outkeynum = store.keyInfos[(int)index].signPrivateKeyFile;
			keyalg = store.keyInfos[(int)index].signAlg;
		}

		if( null == keyalg )
		{
			return 3759210513L;
		}

		// The SM2 sign-only rule is checked against the algorithm stored in the container.
		ret = checkAlgKeyType( keyalg, keyType );
		if( ret != 0 )
			return ret;

		keyLen = keyLengthOf( keyalg );

		if( ( keyalg == alg || keyalg == AsymmetricAlg.TEID_ALG_RSA1280 || keyalg == AsymmetricAlg.TEID_ALG_RSA2048 ) && isEncrypt &&
		    ( dataIn.size() < keyLen ) )
		{

			ret = padData( ByteUtils.listToBytes( dataIn ), keyLen, PaddingType.TEID_PADDING_TYPE_1, paddingData );
			if( ret != 0 )
				return ret;
			signedData.addAll( paddingData );
		}
		else
		{
			signedData.addAll( dataIn );
		}

		ArrayList<Byte> signData = new ArrayList<Byte>();


		ret = card.signData( keyalg, outkeynum, ByteUtils.toByteList( ByteUtils.listToBytes( signedData ) ), signData );
		if( ret != 0 )
			return ret;

		if( ( keyalg == alg || keyalg == AsymmetricAlg.TEID_ALG_RSA1280 || keyalg == AsymmetricAlg.TEID_ALG_RSA2048 ) && !isEncrypt &&
		    ( dataIn.size() == keyLen ) )
		{

			// Unlike rsaCrypt, a failed unpad returns unpadData's own code, and the result goes
			// straight into unpadData.
			ret = unpadData( ByteUtils.listToBytes( signData ), keyLen, PaddingType.TEID_PADDING_TYPE_2, unpadData );
			if( ret != 0 )
				return ret;
		}
		else
		{
			unpadData.addAll( signData );
		}

		for( int i = 0; i < unpadData.size(); i++ )
		{
			dataOut.add( unpadData.get( i ) );
		}
		unpadData.clear();

		return 0;
	}

	/**
	 * Imports a public key, optionally with a session key, into a container's public key file.
	 * With a null name the key goes to file 0 with no container bookkeeping. A container with no
	 * public key file of that kind gets a free one from findKeyFileIndexes. The file's mask bit is
	 * then set, and container info is saved when a file was allocated or the stored algorithm
	 * differs from pubkey.alg.
	 */
	public long importSessionKey( byte[] arrStoreName, KeyType keytype, PublicKeyInfo pubkey, boolean isCipher,
			byte[] sessionKey )
	{
		long ret = 0;
		FileStore.Tag tag = new FileStore.Tag();
		AsymmetricAlg alg = null;
		boolean generateKey = false;
		boolean needSaveIdx = false;

		FileStore.FileTable store = new FileStore.FileTable();

		ret = checkCardReady();
		if( ret != 0 )
			return ret;

		ret = card.selectApplication( false );
		if( ret != 0 )
			return ret;

		if( arrStoreName == null )
		{
			tag.fileId = 0;

			ret = card.importPublicKey( tag.fileId, pubkey, isCipher, sessionKey == null ? null : ByteUtils.toByteList( sessionKey ) );
			if( 0 != ret )
			{
				return ret;
			}
			return ret;
		}

		ret = checkLength( arrStoreName.length );
		if( ret != 0 )
			return ret;

		ret = loadContainerInfo( store );
		if( ret != 0 )
			return ret;

		ret = checkKeyType( keytype );
		if( ret != 0 )
			return ret;

		long index = -1;
		index = findContainer( arrStoreName, store );
		ret = checkIndex( index );
		if( ret != 0 )
			return ret;

		if( keytype == KeyType.TEID_KEY_EXCHANGE )
		{
			tag.fileId = store.keyInfos[(int)index].exchangePublicKeyFile;
			alg = store.keyInfos[(int)index].exchangeAlg;
		}
		else if( keytype == KeyType.TEID_SIGN )
		{
			tag.fileId = store.keyInfos[(int)index].signPublicKeyFile;
			alg = store.keyInfos[(int)index].signAlg;
		}

		ret = checkAlgKeyType( alg, keytype );
		if( ret != 0 )
			return ret;

		if( tag.fileId == 0 )
		{
			generateKey = true;
			ret = findKeyFileIndexes( alg, store, tag, null, null );
			if( 0 != ret )
			{
				// Any lookup failure, including checkFileSystem's, is reported as the no-free-file
				// code.
				return 3759210509L;
			}
		}

		if( alg != pubkey.alg )
		{
			needSaveIdx = true;
		}

		ret = card.importPublicKey( tag.fileId, pubkey, isCipher, sessionKey == null ? null : ByteUtils.toByteList( sessionKey ) );
		if( 0 != ret )
		{
			return ret;
		}

		ret = setFileBit( store, tag.fileId, true );
		if( ret != 0 )
			return ret;
		if( generateKey || needSaveIdx )
		{
			ret = saveContainerInfo( store );
		}
		return ret;
	}


	/**
	 * Resolves a user data slot to a file id through the file map and overwrites that file from
	 * offset 0 with the given bytes. A slot the map resolves to 0 is rejected before any write.
	 */
	public long writeUserData( UserDataFileID ulIndex, byte[] arrUserData, int ulFlags )
	{
		long ret = 0;
		ret = checkCardReady();
		if( ret != 0 )
			return ret;
		ret = card.selectApplication( false );
		if( ret != 0 )
			return ret;

		ret = checkNotNull( ulIndex );
		if( ret != 0 )
			return ret;

		ret = checkNotNull( arrUserData );
		if( ret != 0 )
			return ret;

		ret = checkFileSystem();
		if( ret != 0 )
			return ret;

		int fileID = 0;
		fileID = fileSystem.resolveFileId( ulIndex );
		if( fileID == 0 )
		{
			return 3759210509L;
		}

		ret = card.updateBinary( fileID, 0, ByteUtils.toByteList( arrUserData ), false );
		return ret;
	}


	/**
	 * Reads objInfo.length bytes from the resolved file into objInfo.data, the caller's own list.
	 * If the low byte of the status is 0x86, the read is retried with length 0.
	 */
	public long readUserData( UserDataFileID ulIndex, UserDataInfo objInfo, int ulFlags )
	{
		long ret = 0;
		ret = checkCardReady();
		if( ret != 0 )
			return ret;

		ret = card.selectApplication( false );
		if( ret != 0 )
			return ret;

		ret = checkNotNull( ulIndex );
		if( ret != 0 )
			return ret;

		ret = checkNotNull( objInfo );
		if( ret != 0 )
			return ret;

		ret = checkFileSystem();
		if( ret != 0 )
			return ret;

		int fileID = 0;
		fileID = fileSystem.resolveFileId( ulIndex );
		if( fileID == 0 )
		{
			return 3759210509L;
		}

		ArrayList<Byte> userData = objInfo.data;

		ret = card.readRecord( fileID, 0, objInfo.length, userData );

		if( ret != 0 && ( (byte)( ret & 0xFFFF ) ) == (byte)0x86 )
		{
			ret = card.readRecord( fileID, 0, 0, userData );
		}
		return ret;
	}


	/**
	 * Takes the remaining retry count from card.unblockPin and puts it in result.value. The role
	 * is only null-checked here; it is not limited to the user role as in verifyPin.
	 */
	public long getPinRetryCount( RoleType role, IntValue result, int flags )
	{
		long ret = 0;
		ret = checkCardReady();
		if( ret != 0 )
		{
			return ret;
		}

		ret = checkNotNull( role );
		if( ret != 0 )
		{
			return ret;
		}

		ret = checkNotNull( result );
		if( ret != 0 )
		{
			return ret;
		}

		PinResult outPinResult = new PinResult();
		ret = card.unblockPin( role, outPinResult );
		if( ret != 0 )
		{
			return ret;
		}

		result.value = outPinResult.retryNum;
		ret = 0;
		return ret;
	}


	/**
	 * range is cleared before the card is asked, so after a failure the caller holds a cleared
	 * object.
	 */
	public long getPinRange( PinRetryRange range, int flags )
	{
		long ret = 0;
		ret = checkCardReady();
		if( ret != 0 )
		{
			return ret;
		}
		ret = checkNotNull( range );
		if( ret != 0 )
		{
			return ret;
		}

		range.clear();

		ret = card.getPinRange( range );
		if( 0 != ret )
		{
			return ret;
		}
		return 0;
	}

	/**
	 * Checks the pin format and role, unlocks the command session, verifies the PIN, and reports
	 * the outcome in result when one is given. After a failure, result gets isLock if the card
	 * reports a lock, otherwise the remaining retries. Either way an 8-byte random value is then
	 * drawn and dropped; its result is ignored, so the verify result is what is returned.
	 */
	public long verifyPin( RoleType role, String pin, PinResult result, int flags )
	{
		long ret = 0;

		ret = checkCardReady();
		if( ret != 0 ) return ret;

		ret = checkPin( pin );
		if( ret != 0 ) return ret;

		ret = checkRole( role );
		if( ret != 0 ) return ret;

		// result is optional here, unlike in changePin; it is zeroed before the attempt so that no
		// earlier values remain in it.
		if( result != null ) { result.retryNum = 0; result.isLock = false; }

		ret = card.setLocked( false );
		if( ret != 0 ) return ret;

		PinResult presult = new PinResult();

		ret = card.verifyPin( role, pin, presult );
		if( ret != 0 )
		{
			if( result != null )
			{
				if( presult.isLock )result.isLock = true;
				else result.retryNum = presult.retryNum;
			}
			ArrayList<Byte> hexData = new ArrayList<Byte>();
			generateRandom( RandomLen.TEID_LENGTH_8 , hexData, 0 );
			return ret;
		}

		ArrayList<Byte> hexData = new ArrayList<Byte>();
		generateRandom( RandomLen.TEID_LENGTH_8 , hexData, 0 );
		return 0;
	}

	/**
	 * Only calls card.closeSession; no counter value is sent.
	 */
	public long resetPinCounter( int flags )
	{
		long ret = 0;

		ret = checkCardReady();
		if( ret != 0 ) return ret;

		ret = card.closeSession();

		if( ret != 0 ) return ret;

		return 0;
	}


	/**
	 * Same shape as verifyPin: both PINs are format-checked, result is required and zeroed, and
	 * card.changePin fills result directly. The random draw that follows runs on success and
	 * failure alike, and its outcome does not change the returned code.
	 */
	public long changePin( RoleType role, String pinOld, String pinNew, PinResult result, int flags )
	{
		long ret = 0;
		ret = checkCardReady();
		if( ret != 0 )
		{
			return ret;
		}
		ret = checkPin( pinOld );
		if( ret != 0 )
		{
			return ret;
		}
		ret = checkPin( pinNew );
		if( ret != 0 )
		{
			return ret;
		}
		ret = checkNotNull( result );
		if( ret != 0 )

		{
			return ret;
		}

		ret = checkRole( role );
		if( ret != 0 )
		{
			return ret;
		}

		ret = card.setLocked( false );
		if( ret != 0 )
		{
			return ret;
		}
		result.retryNum = 0;
		result.isLock = false;

		ArrayList<Byte> hexData = new ArrayList<Byte>();

		ret = card.changePin( role, pinOld, pinNew, result );
		if( ret != 0 )
		{
			generateRandom( RandomLen.TEID_LENGTH_8 , hexData, 0 );
			return ret;
		}
		generateRandom( RandomLen.TEID_LENGTH_8 , hexData, 0 );
		return 0;
	}


	/**
	 * Draws random bytes from the card into random; cached device info is required. With a valid
	 * device version, card type "00" allows only TEID_LENGTH_8 and "01" allows only
	 * TEID_LENGTH_16, and any other request gets an error.
	 */
	public long generateRandom( RandomLen reqLen, ArrayList<Byte> random, int flags )
	{
		long ret = 0;
		int iLen = 0;

		ret = checkCardReady();
		if( ret != 0 ) return ret;

		ret = checkDeviceInfo();
		if( ret != 0 ) return ret;

		ret = checkNotNull( reqLen );
		if( ret != 0 ) return ret;

		ret = checkNotNull( random );
		if( 0 != ret ) return ret;

		ret = card.selectApplication( false );
		if( ret != 0 ) return ret;
		// Default length, kept for valid-version cards whose type code is neither "00" nor "01",
		// whatever length was asked for.
		iLen = RandomLen.TEID_LENGTH_8.getValue();


		// Some cards only support a fixed random length
		if( keyInfo.version.isValid() )
		{
			if( keyInfo.cardType.getCode().equals( "00" ) )
			{
				if( reqLen != RandomLen.TEID_LENGTH_8 )
				{
					return 3759210578L;
				}
				iLen = RandomLen.TEID_LENGTH_8.getValue();
			}
			else if( keyInfo.cardType.getCode().equals( "01" ) )
			{
				if( reqLen != RandomLen.TEID_LENGTH_16 )
				{
					return 3759210578L;
				}
				iLen = RandomLen.TEID_LENGTH_16.getValue();
			}
		}
		else
		{
			// With no valid version, the requested length is used as given.
			iLen = reqLen.getValue();
		}

		ret = card.getRandom( iLen, random );
		if( 0 != ret ) return ret;
		return 0;
	}


	/**
	 * Computes a hash of input on the card into result through computeHash, passing flags on; alg
	 * and input are not checked here.
	 */
	public long digest( HashAlg alg, ArrayList<Byte> input, ApduBuffer result, int flags )
	{
		long ret = 0;

		ret = checkCardReady();
		if( ret != 0 ) return ret;

		ret = card.selectApplication( false );
		if( ret != 0 ) return ret;

		ret = checkNotNull( result );
		if( ret != 0 ) return ret;

		ret = card.computeHash( alg, flags, input, result );
		if( 0 != ret ) return ret;
		return 0;
	}


	/**
	 * The card operation this makes is externalAuthenticate on input with flags, whatever the
	 * method name says.
	 */
	public long updateDigest( ArrayList<Byte> input, int flags )
	{
		long ret = 0;
		ret = checkCardReady();
		if( ret != 0 ) return ret;

		ret = card.selectApplication( false );
		if( ret != 0 ) return ret;

		ret = checkNotNull( input );
		if( ret != 0 ) return ret;

		ret = card.externalAuthenticate( input, flags );
		if( 0 != ret ) return ret;

		return 0;
	}


	/**
	 * Exports the sign public key of the public-key container. For
	 * TEID_EXPORT_PUBLIC_KEY_RANDOM_HASH, the private-key container name is only length-checked,
	 * and the card gets key file 0 with RSA1280. For other export types, the private-key
	 * container's sign private key file and sign algorithm are passed, along with ulHashAlg and
	 * objSignedData.
	 */
	public long exportPublicKey( byte[] arrPublicKeyStoreName, byte[] arrPrivateKeyStoreName, PublicKeyInfo objPublicKey,
			HashAlg ulHashAlg, ExportPublicKeyType ulExportType, ArrayList<Byte> objSignedData, int ulFlags )
	{
		long ret = 0;

		ret = checkCardReady();
		if( ret != 0 ) return ret;

		ret = card.selectApplication( false );
		if( ret != 0 ) return ret;

		if( ( arrPublicKeyStoreName == null || arrPublicKeyStoreName.length <= 0 ) ||
		    ( arrPrivateKeyStoreName == null || arrPrivateKeyStoreName.length <= 0 ) ||
		    ( objSignedData == null ) )
		{
			return 3759210501L;
		}

		// Names are checked here directly rather than through checkLength, with the same 1 to 40
		// byte range.
		if( (int)arrPublicKeyStoreName.length > TEID_NAME_LEN || (int)arrPrivateKeyStoreName.length > TEID_NAME_LEN )
		{
			return 3759210502L;
		}
		int indexPublicKey = -1;
		int indexPrivateKey = -1;
		FileStore.FileTable store = new FileStore.FileTable();
		ret = loadContainerInfo( store );
		if( ret != 0 ) return ret;

		indexPublicKey = findContainer( arrPublicKeyStoreName, store );
		if( indexPublicKey == -1 )
		{
			return 3759210515L;
		}
		if( ulExportType == ExportPublicKeyType.TEID_EXPORT_PUBLIC_KEY_RANDOM_HASH )
		{
			if( indexPublicKey == -1 )
			{
				return 3759210515L;
			}
			ret = card.exportPublicKey( store.keyInfos[indexPublicKey].signAlg, store.keyInfos[indexPublicKey].signPublicKeyFile, objPublicKey, 0,
					AsymmetricAlg.TEID_ALG_RSA1280, ulExportType, ulHashAlg, objSignedData );
			if( ret != 0 )
			{
				return ret;
			}
		}
		else
		{
			indexPrivateKey = findContainer( arrPrivateKeyStoreName, store );
			if( indexPrivateKey == -1 )
			{
				return 3759210515L;
			}
			if( indexPublicKey == -1 || indexPrivateKey == -1 )
			{
				return 3759210515L;
			}
			ret = card.exportPublicKey( store.keyInfos[indexPublicKey].signAlg, store.keyInfos[indexPublicKey].signPublicKeyFile, objPublicKey,
					store.keyInfos[indexPrivateKey].signPrivateKeyFile, store.keyInfos[indexPrivateKey].signAlg, ulExportType, ulHashAlg, objSignedData );
			if( ret != 0 )
			{
				return ret;
			}
		}
		ret = 0;
		return ret;
	}


	/**
	 * Looks up three containers (temp, CA and target) and passes six of their file ids, plus the
	 * target's sign algorithm, to card.writeCertificate. Every id must be non-zero; the first zero
	 * found returns the no-file error and nothing is written.
	 */
	public long writeCertificate( byte[] arrTempStoreName, byte[] arrCaStoreName, byte[] arrStoreName, HashAlg ulHashAlg,
			ArrayList<Byte> arrCertData, int ulFlags )
	{
		long ret = 0;
		FileStore.FileTable store = new FileStore.FileTable();

		ret = checkCardReady();
		if( ret != 0 ) return ret;

		ret = card.selectApplication( false );
		if( ret != 0 ) return ret;

		if( arrTempStoreName == null || arrCaStoreName == null ||
		    arrStoreName == null || arrCertData == null )
		{
			return 3759210501L;
		}
		if( ( arrTempStoreName.length == 0 ) || ( arrTempStoreName.length > TEID_NAME_LEN ) ||
		    ( arrCaStoreName.length == 0 ) || ( arrCaStoreName.length > TEID_NAME_LEN ) ||
		    ( arrStoreName.length == 0 ) || ( arrStoreName.length > TEID_NAME_LEN ) )
		{
			return 3759210502L;
		}

		ret = loadContainerInfo( store );
		if( ret != 0 ) return ret;
		int iTempIndex = findContainer( arrTempStoreName, store );
		int iCaStoreIndex = findContainer( arrCaStoreName, store );
		int iStoreIndex = findContainer( arrStoreName, store );
		if( iStoreIndex == -1 || iCaStoreIndex == -1 || iTempIndex == -1 )
		{
			return 3759210515L;
		}
		// Only sign-side fields are used: the target's sign public key; the CA's sign public, sign
		// private and sign certificate files; and the temp container's sign public and sign
		// private files.
		short wStoreCertSignVer = store.keyInfos[iStoreIndex].signPublicKeyFile;
		short wCaStoreCertSignVer = store.keyInfos[iCaStoreIndex].signPublicKeyFile;
		short wCaStoreCertCipherBCC = store.keyInfos[iCaStoreIndex].signPrivateKeyFile;
		short wTempValue = store.keyInfos[iTempIndex].signPublicKeyFile;
		short wTempKeyValue = store.keyInfos[iTempIndex].signPrivateKeyFile;
		short wCaStoreKeyValue = store.keyInfos[iCaStoreIndex].signCertFile;
		if( wStoreCertSignVer == 0 )
		{
			return 3759210509L;
		}
		if( wTempKeyValue == 0 )
		{
			return 3759210509L;
		}
		if( wCaStoreCertSignVer == 0 )
		{
			return 3759210509L;
		}
		if( wCaStoreCertCipherBCC == 0 )
		{
			return 3759210509L;
		}
		if( wTempValue == 0 )
		{
			return 3759210509L;
		}
		if( wCaStoreKeyValue == 0 )
		{
			return 3759210509L;
		}

		ret = card.writeCertificate( wTempKeyValue, wTempValue, wStoreCertSignVer, store.keyInfos[iStoreIndex].signAlg,
				wCaStoreCertCipherBCC, wCaStoreCertSignVer, wCaStoreKeyValue, ulHashAlg, arrCertData );
		if( 0 != ret ) return ret;
		return 0;
	}


	/**
	 * Reads a container's exchange or sign public key through card.exportPublicKey, with no
	 * signing key, hash or export type, then sets publicKey.alg from the container record.
	 * publicKey is cleared right after its null check, so it is empty after any later failure.
	 */
	public long readPublicKey( byte[] containerName, KeyType keyType, PublicKeyInfo publicKey, int flags )
	{
		long ret = 0;
		FileStore.FileTable store = new FileStore.FileTable();
		short outkeynum = -1;
		AsymmetricAlg keyalg = null;
		ret = checkCardReady();
		if( ret != 0 ) return ret;

		ret = card.selectApplication( false );
		if( ret != 0 ) return ret;

		ret = checkNotNull( containerName );
		if( ret != 0 ) return ret;

		ret = checkNotNull( publicKey );
		if( ret != 0 ) return ret;
		publicKey.clear();

		ret = checkLength( containerName.length );
		if( ret != 0 ) return ret;

		ret = checkKeyType( keyType );
		if( ret != 0 ) return ret;

		ret = loadContainerInfo( store );
		if( ret != 0 )
			return ret;

		long index = -1;
		index = findContainer( containerName, store );
		ret = checkIndex( index );
		if( ret != 0 ) return ret;

		if( keyType == KeyType.TEID_KEY_EXCHANGE )
		{
			outkeynum = store.keyInfos[(int)index].exchangePublicKeyFile;
			keyalg = store.keyInfos[(int)index].exchangeAlg;
		}
		else if( keyType == KeyType.TEID_SIGN )
		{
			outkeynum = store.keyInfos[(int)index].signPublicKeyFile;
			keyalg = store.keyInfos[(int)index].signAlg;
		}
		// An id of 0 means the container has no public key file of that kind.
		if( outkeynum == 0 )
			return 3759210509L;

		ArrayList<Byte> signData = new ArrayList<Byte>();
		ret = card.exportPublicKey( keyalg, outkeynum, publicKey, 0, null, null,
				null, signData );
		if( ret != 0 ) return ret;
		publicKey.alg = keyalg;
		return ret;
	}


	/**
	 * Generates a key pair of ulAlg in a container's exchange or sign slot. Existing public and
	 * private file ids are reused, and a zero id gets a free file from findKeyFileIndexes. After
	 * the card generates the keys, mask bits are set for the new files, and the container record
	 * takes ulAlg and both ids. Container info is saved when a file was allocated or the algorithm
	 * changed.
	 */
	public long generateKeyPair( byte[] puchStoreName, KeyType ulKeyType, AsymmetricAlg ulAlg, int ulFlags )
	{
		long ret = 0;

		FileStore.FileTable store = new FileStore.FileTable();

		AsymmetricAlg alg = null;


		short wRSAAlgContainerEKeyValue = 0;
		short wRSAAlgContainerDKeyValue = 0;

		FileStore.Tag wRSAStoreEKeyValue = new FileStore.Tag();

		FileStore.Marker wRSAStoreDKeyValue = new FileStore.Marker();

		boolean generateE = false;
		boolean generateD = false;
		boolean needSaveIdx = false;

		ret = checkCardReady();
		if( ret != 0 ) return ret;

		ret = card.selectApplication( false );
		if( ret != 0 ) return ret;


		ret = checkNotNull( puchStoreName );
		if( ret != 0 ) return ret;

		ret = checkLength( puchStoreName.length );
		if( ret != 0 ) return ret;

		ret = checkKeyType( ulKeyType );
		if( ret != 0 ) return ret;


		ret = checkAlgKeyType( ulAlg, ulKeyType );
		if( ret != 0 )
		{
			return ret;
		}

		ret = loadContainerInfo( store );
		if( ret != 0 ) return ret;

		long index = -1;
		index = findContainer( puchStoreName, store );
		ret = checkIndex( index );
		if( ret != 0 ) return ret;

		if( ulKeyType == KeyType.TEID_KEY_EXCHANGE )
		{
			alg = store.keyInfos[(int)index].exchangeAlg;
			wRSAAlgContainerEKeyValue = (short)store.keyInfos[(int)index].exchangePublicKeyFile;
			wRSAAlgContainerDKeyValue = (short)store.keyInfos[(int)index].exchangePrivateKeyFile;
			ret = checkNotNull( alg );
			if( ret != 0 )
			{
				return ret;
			}

			ret = checkNotNull( store.keyInfos[(int)index].exchangePublicKeyFile );
			if( ret != 0 )

			{
				return ret;
			}

			ret = checkNotNull( store.keyInfos[(int)index].exchangePrivateKeyFile );
			if( ret != 0 )

			{
				return ret;
			}
		}
		else if( ulKeyType == KeyType.TEID_SIGN )
		{
			alg = store.keyInfos[(int)index].signAlg;
			wRSAAlgContainerEKeyValue = (short)store.keyInfos[(int)index].signPublicKeyFile;
			wRSAAlgContainerDKeyValue = (short)store.keyInfos[(int)index].signPrivateKeyFile;
			ret = checkNotNull( alg );
			if( ret != 0 )

			{
				return ret;
			}

			ret = checkNotNull( store.keyInfos[(int)index].signPublicKeyFile );
			if( ret != 0 )

			{
				return ret;
			}

			ret = checkNotNull( store.keyInfos[(int)index].signPrivateKeyFile );
			if( ret != 0 )

			{
				return ret;
			}

		}

		wRSAStoreEKeyValue.fileId = wRSAAlgContainerEKeyValue;
		wRSAStoreDKeyValue.fileId = wRSAAlgContainerDKeyValue;

		if( wRSAAlgContainerEKeyValue == 0 )

		{
			generateE = true;
			// Public and private files are looked up in separate calls that each ask for one kind,
			// so an existing public file is reused even when only the private file needs
			// allocating.
			ret = findKeyFileIndexes( ulAlg, store, wRSAStoreEKeyValue, null, null );

			if( 0 != ret )

			{
				return ret;
			}
		}

		if( wRSAStoreDKeyValue.fileId == 0 )

		{
			generateD = true;
			ret = findKeyFileIndexes( ulAlg, store, null, wRSAStoreDKeyValue, null );

			if( 0 != ret )

			{
				return ret;
			}
		}

		if( alg != ulAlg )

		{
			needSaveIdx = true;
		}

		// Private file id first, then public, as the card call's arguments expect.
		ret = card.generateKeyPair( ulAlg, wRSAStoreDKeyValue.fileId, wRSAStoreEKeyValue.fileId );
		if( ret != 0 ) return ret;

		// Only newly allocated files get their mask bit set here; reused ids keep their current
		// bits.
		if( generateE )

		{
			ret = setFileBit( store, wRSAStoreEKeyValue.fileId, true );
			if( ret != 0 )

			{
				return ret;
			}
		}
		if( generateD )

		{
			ret = setFileBit( store, wRSAStoreDKeyValue.fileId, true );
			if( ret != 0 ) return ret;
		}

		if( ulKeyType == KeyType.TEID_KEY_EXCHANGE )
		{
			store.keyInfos[(int)index].exchangeAlg = ulAlg;
			store.keyInfos[(int)index].exchangePublicKeyFile = (short)wRSAStoreEKeyValue.fileId;
			store.keyInfos[(int)index].exchangePrivateKeyFile = (short)wRSAStoreDKeyValue.fileId;
		}
		else if( ulKeyType == KeyType.TEID_SIGN )
		{
			store.keyInfos[(int)index].signAlg = ulAlg;
			store.keyInfos[(int)index].signPublicKeyFile = (short)wRSAStoreEKeyValue.fileId;
			store.keyInfos[(int)index].signPrivateKeyFile = (short)wRSAStoreDKeyValue.fileId;
		}

		if( generateE || generateD || needSaveIdx )

		{
			ret = saveContainerInfo( store );

		}
		return ret;
	}


	/**
	 * Reads a container's exchange or sign certificate into puchCert. It first reads an 8-byte
	 * header and takes the total length from a DER long-form length, then reads that many bytes
	 * from offset 0. A short-form length (bit 7 of the second byte clear) leaves the length at 0,
	 * and checkNonZero returns the length error.
	 */
	public long importContainerCert( byte[] pContainerName, KeyType ulKeyType, ArrayList<Byte> puchCert, int ulFlags )
	{
		long ret = 0;
		FileStore.FileTable store = new FileStore.FileTable();
		short wContainerKeyValue = -1;
		ret = checkCardReady();
		if( ret != 0 )
			return ret;

		ret = card.selectApplication( false );
		if( ret != 0 )
			return ret;

		ret = checkNotNull( pContainerName );
		if( ret != 0 )
			return ret;

		ret = checkLength( pContainerName.length );
		if( ret != 0 )
			return ret;

		ret = checkKeyType( ulKeyType );
		if( ret != 0 )
			return ret;

		ret = loadContainerInfo( store );
		if( ret != 0 )
			return ret;

		long index = -1;
		index = findContainer( pContainerName, store );
		ret = checkIndex( index );
		if( ret != 0 )
			return ret;

		if( ulKeyType == KeyType.TEID_KEY_EXCHANGE )
			wContainerKeyValue = store.keyInfos[(int)index].exchangeCertFile;
		else if( ulKeyType == KeyType.TEID_SIGN )
			wContainerKeyValue = store.keyInfos[(int)index].signCertFile;

		if( wContainerKeyValue == 0 )
			return 3759210509L;

		int longcertlen = 0;
		int itemp = 0;
		ArrayList<Byte> abDERBuffer = new ArrayList<Byte>();

		ret = card.readRecord( wContainerKeyValue, 0, 8, abDERBuffer );

		if( ret != 0 && ( (byte)( ret & 0xFFFF ) ) == (byte)0x86 )
		{
			ret = card.readRecord( wContainerKeyValue, 0, 8, abDERBuffer );
		}

		if( ret != 0 ) return ret;

		// Total certificate length from the DER long-form length in the header
		if( ( abDERBuffer.get( 1 ) & (byte)0x80 ) != (byte)0x00 )
		{
			// For example, a header 30 82 01 F4 gives itemp 2 and a length of 2 + 2 + 0x01F4 = 504
			// bytes, counting the tag and length bytes.
			itemp = abDERBuffer.get( 1 ) & (byte)0x7F;
			if( itemp < 0 )
				itemp += 256;
			if( itemp <= 8 )
			{
				longcertlen = 2 + itemp;
				for( int i = 0; i < itemp; i++ )
				{
					// Each length byte is made unsigned, then shifted into place most significant
					// byte first.
					longcertlen += ( abDERBuffer.get( 2 + i ) < 0 ? abDERBuffer.get( 2 + i ) + 256 : abDERBuffer.get( 2 + i ) ) << ( ( itemp - i - 1 ) * 8 );
				}
			}
		}
		ret = checkNonZero( longcertlen );
		if( ret != 0 ) return ret;

		ret = card.readRecord( wContainerKeyValue, 0, longcertlen, puchCert );

		if( ret != 0 && ( (byte)( ret & 0xFFFF ) ) == (byte)0x86 )
		{
			ret = card.readRecord( wContainerKeyValue, 0, longcertlen, puchCert );
		}

		if( 0 == ret )
		{
			return ret;
		}
		else
		{
			return ret;
		}
	}


	/**
	 * Exports a session key by handle. With flags 0, the handle must be one this session opened.
	 * With the lowest flag bit set, a copy of the handle is added to openKeyHandles without
	 * checking. Other non-zero flags skip both steps. A null alg is rejected before the card call.
	 */
	public long exportSessionKey( SymmetricKeyHandle keyHandle, ArrayList<Byte> arrListSessionKey, int flags )
	{
		long ret = 0;
		ret = checkCardReady();
		if( ret != 0 )
		{
			return ret;
		}
		ret = card.selectApplication( false );
		if( ret != 0 )
		{
			return ret;
		}
		ret = checkNotNull( keyHandle );
		if( ret != 0 )
		{
			return ret;
		}
		ret = checkNotNull( arrListSessionKey );
		if( ret != 0 )
		{
			return ret;
		}
		if( flags == 0 )
		{
			ret = checkKeyHandle( keyHandle );
			if( ret != 0 )
			{
				return ret;
			}
		}
		else if( ( flags & 1 ) > 0 )
		{
			SymmetricKeyHandle sessionKeyHandle = new SymmetricKeyHandle();
			sessionKeyHandle.alg = keyHandle.alg;
			sessionKeyHandle.handle = keyHandle.handle;
			openKeyHandles.add( sessionKeyHandle );
		}
		if( keyHandle.alg == null )
		{
			return 3759210503L;
		}
		ret = card.exportSessionKey( (int)keyHandle.handle, keyHandle.alg, arrListSessionKey );
		if( 0 != ret )
		{
			return ret;
		}
		return 0;
	}


	/**
	 * Loads a symmetric key value onto the card, fills phKeyHandle with alg and the handle the
	 * card returns, and records it in openKeyHandles. With a null store name, the key is loaded
	 * with key file 0 and RSA1024. Otherwise the container's exchange or sign private key file and
	 * algorithm are passed, and both must be set.
	 */
	public long createSymmetricKey( SymmetricAlg alg, byte[] puchKeyValue, byte[] puchStoreName, KeyType ulAlgType,
			EndianType ulEndOrder, SymmetricKeyHandle phKeyHandle, int ulFlags )
	{
		long ret = 0;
		long checkRet = 0;
		FileStore.FileTable store = new FileStore.FileTable();
		IntValue outkey = new IntValue();
		ArrayList<Byte> keyData = new ArrayList<Byte>();
		short outkeynum = -1;
		AsymmetricAlg outalg = null;

		ret = checkCardReady();
		if( ret != 0 ) return ret;
		ret = card.selectApplication( false );
		if( ret != 0 ) return ret;

		ret = checkNotNull( phKeyHandle );
		if( ret != 0 )
		{
			return ret;
		}
		ret = checkNotNull( puchKeyValue );
		if( ret != 0 )
		{
			return ret;
		}

		checkRet = checkNotNull( alg );
		if( checkRet != 0 )
		{
			return checkRet;
		}
		ret = checkNonZero( puchKeyValue.length );
		if( ret != 0 )
		{
			return ret;
		}
		for( int i = 0; i < puchKeyValue.length; i++ )
		{
			keyData.add( puchKeyValue[i] );
		}
		if( puchStoreName == null )
		{
			ret = card.loadSessionKey( keyData, alg, (short)0, ulEndOrder, outkey, AsymmetricAlg.TEID_ALG_RSA1024 );
			if( 0 != ret )
			{
				return ret;
			}
		}
		else
		{
			ret = checkLength( puchStoreName.length );
			if( ret != 0 ) return ret;

			ret = loadContainerInfo( store );
			if( ret != 0 )
				return ret;

			long index = -1;
			index = findContainer( puchStoreName, store );
			ret = checkIndex( index );
			if( ret != 0 )
				return ret;

			if( ulAlgType == KeyType.TEID_KEY_EXCHANGE )
			{
				outkeynum = (short)store.keyInfos[(int)index].exchangePrivateKeyFile;
				outalg = store.keyInfos[(int)index].exchangeAlg;
			}
			else if( ulAlgType == KeyType.TEID_SIGN )
			{
				outkeynum = (short)store.keyInfos[(int)index].signPrivateKeyFile;
				outalg = store.keyInfos[(int)index].signAlg;
			}

			if( null == outalg )
			{
				return 3759210503L;
			}
			if( outkeynum == 0 )
				return 3759210509L;

			ret = card.loadSessionKey( keyData, alg, outkeynum, ulEndOrder, outkey, outalg );
			if( 0 != ret )
			{
				return ret;
			}
		}
		phKeyHandle.alg = alg;
		phKeyHandle.handle = outkey.value;
		// The caller's object itself is stored, so later changes to it also change the tracked
		// entry.
		openKeyHandles.add( phKeyHandle );
		return 0;
	}


	/**
	 * Destroys a key by calling loadSessionKey with empty key data, TEID_ALG_0XFF and the handle
	 * in outkey. Only a handle that checkKeyHandle accepts is sent, and after the card call
	 * succeeds, the first list entry equal to it is removed.
	 */
	public long destroySymmetricKey( SymmetricKeyHandle keyHandle )
	{
		long ret = 0;
		IntValue outkey = new IntValue();
		ret = checkCardReady();
		if( ret != 0 )
		{
			return ret;
		}
		ret = card.selectApplication( false );
		if( ret != 0 )
		{
			return ret;
		}
		ret = checkKeyHandle( keyHandle );
		if( 0 != ret )
		{
			return ret;
		}

		outkey.value = (int)keyHandle.handle;
		ArrayList<Byte> keyData = new ArrayList<Byte>();
		ret = card.loadSessionKey( keyData, SymmetricAlg.TEID_ALG_0XFF, (short)0, EndianType.TEID_ENDIAN_LITTLE, outkey,
				AsymmetricAlg.TEID_ALG_RSA1024 );
		if( 0 != ret )
		{
			return ret;
		}
		openKeyHandles.remove( keyHandle );
		return 0;
	}

	/**
	 * Accepts a handle equal to a tracked one, or one with the same alg and numeric handle, so a
	 * fresh copy of a tracked handle also passes. A null handle or null alg fails.
	 */
	long checkKeyHandle( SymmetricKeyHandle source )
	{
		if( source == null || source.alg == null )
		{
			return 3759210506L;
		}
		for( int i = 0; i < openKeyHandles.size(); i++ )
		{
			if( source.equals( openKeyHandles.get( i ) ) )
			{
				return 0;
			}
			else if( ( source.alg == openKeyHandles.get( i ).alg ) &&
			         ( source.handle == openKeyHandles.get( i ).handle ) )
			{
				return 0;

			}
		}
		return 3759210506L;
	}

	/**
	 * Encrypts dataIn with a tracked symmetric key. In CBC mode the IV must be exactly the
	 * algorithm's size, in ECB mode there must be no IV, and other modes are rejected.
	 */
	public long encryptBlock( SymmetricKeyHandle hKey, SymmetricAlgMode ulMode, byte[] uchIv, byte[] dataIn, ArrayList<Byte> dataOut,
			int ulFlags )
	{
		long ret = 0;
		int symKeyno = 0;
		int ivSize = 0;

		ret = checkCardReady();
		if( ret != 0 ) return ret;
		ret = card.selectApplication( false );
		if( ret != 0 ) return ret;
		if( dataIn == null || dataIn.length == 0 || dataOut == null )
		{
			return 3759210501L;
		}
		ret = checkKeyHandle( hKey );
		if( ret != 0 )
		{
			return ret;
		}
		// IV length in bytes per algorithm: SM1 16, SM4 16, SCB2 8. Other algorithms are rejected.
		switch( hKey.alg )
		{
		case TEID_ALG_SM1:
			ivSize = 16;
			break;
		case TEID_ALG_SM4:
			ivSize = 16;
			break;
		case TEID_ALG_SCB2_128:
		case TEID_ALG_SCB2_192:
		case TEID_ALG_SCB2_256:
			ivSize = 8;
			break;
		default:
			return 3759210503L;
		}
		switch( ulMode )
		{
		case TEID_ALG_MODE_CBC:
			if( uchIv == null )
			{
				return 3759210505L;
			}
			if( uchIv.length != ivSize )
			{
				return 3759210505L;
			}
			break;
		case TEID_ALG_MODE_ECB:
			if( uchIv != null )
			{
				return 3759210505L;
			}
			break;
		default:
			return 3759210507L;
		}
		// The card key number is the handle with the top bit set; handle 5 gives 0x80000005, and
		// the long sum is cast back to int.
		symKeyno = (int)( 0x80000000L + hKey.handle );
		ret = card.symmetricEncrypt( symKeyno, ulMode, ByteUtils.toByteList( uchIv ), hKey.alg, ByteUtils.toByteList( dataIn ), dataOut );
		if( 0 != ret )
		{
			return ret;
		}
		return 0;
	}

	/**
	 * Mirror of encryptBlock, with the same key, IV and mode checks, calling symmetricDecrypt.
	 */
	public long decryptBlock( SymmetricKeyHandle hKey, SymmetricAlgMode ulMode, byte[] uchIv, byte[] dataIn, ArrayList<Byte> dataOut,
			int ulFlags )
	{
		long ret = 0;
		int symKeyno = 0;
		int ivSize = 0;
		ret = checkCardReady();
		if( ret != 0 ) return ret;
		ret = card.selectApplication( false );
		if( ret != 0 ) return ret;
		if( dataIn == null || dataIn.length == 0 || dataOut == null )
		{
			return 3759210501L;
		}
		ret = checkKeyHandle( hKey );
		if( ret != 0 )
		{
			return ret;
		}
		switch( hKey.alg )
		{
		case TEID_ALG_SM1:
			ivSize = 16;
			break;
		case TEID_ALG_SM4:
			ivSize = 16;
			break;
		case TEID_ALG_SCB2_128:
		case TEID_ALG_SCB2_192:
		case TEID_ALG_SCB2_256:
			ivSize = 8;
			break;
		default:
			return 3759210503L;
		}
		switch( ulMode )
		{
		case TEID_ALG_MODE_CBC:
			if( uchIv == null )
			{
				return 3759210505L;
			}
			if( uchIv.length != ivSize )
			{
				return 3759210505L;
			}
			break;
		case TEID_ALG_MODE_ECB:
			if( uchIv != null )
			{
				return 3759210505L;
			}
			break;
		default:
			return 3759210507L;
		}
		// 0x80000000 is an int literal here. Whether handle is int or long, the low 32 bits of the
		// sum, and so the int key number, match encryptBlock's.
		symKeyno = (int)( 0x80000000 + hKey.handle );
		ret = card.symmetricDecrypt( symKeyno, ulMode, ByteUtils.toByteList( uchIv ), hKey.alg, ByteUtils.toByteList( dataIn ), dataOut );
		if( 0 != ret )
		{
			return ret;
		}
		return 0;
	}

}
