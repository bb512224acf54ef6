/*
 * Turns objects into text and back through a shared, replaceable default serializer, and streams
 * that text as UTF-8 through optional encryption and gzip. Each loadObject and saveObject overload
 * reduces a file system or factory to one SafeEncryption or null, then hands off to the last
 * overload of its kind, which builds the stream chain. On write the cipher sits next to the raw
 * stream with gzip outside it, so text is compressed before it is encrypted; reading unwraps in
 * the reverse order. The default serializer lives in one static field that is created on first
 * use.
 */
package com.aldetec.safeFS;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

public abstract class SafeSerializer {
	/**
	 * Used by every static load and save; setDefault replaces it, and getDefault fills it when
	 * empty.
	 */
	private static SafeSerializer serializer;

	public abstract Object transformToObject(byte[] data);
	
	public abstract byte[] transformToByteArray(Object object);
	
	public abstract String transformToString(Object object);
	
	public abstract Object transformToObject(String data);
	
	/**
	 * Returns the serializer set by setDefault; if none is set, the first call creates a
	 * BeansSerializer and keeps it for later calls.
	 */
	public static SafeSerializer getDefault(){
		if( serializer == null) {
			serializer = new BeansSerializer();
		}
		
		return serializer;
	}
	
	/**
	 * Passing null makes the next getDefault create a new BeansSerializer.
	 */
	public static void setDefault( SafeSerializer defaultSerializer) {
		SafeSerializer.serializer = defaultSerializer;
	}
	
	public static Object loadObject(java.io.InputStream isn, boolean compress) {
		return SafeSerializer.loadObject(isn, (SafeEncryption)null, compress);
	}

	public static Object loadObject(java.io.InputStream isn, SafeFileSystem fs, boolean compress) {
		// A missing file system, or one without an encryption factory, means the stream is read
		// unencrypted.
		if (fs == null || fs.getEncryptionFactory() == null) {
			return SafeSerializer.loadObject(isn, (SafeEncryption)null, compress);
		}
		return SafeSerializer.loadObject(isn, fs.getEncryptionFactory(), compress);
	}

	public static Object loadObject(java.io.InputStream isn, SafeEncryptionFactory encryptionFactory, boolean compress) {
		if (encryptionFactory == null) {
			return SafeSerializer.loadObject(isn, (SafeEncryption)null, compress);
		}
		
		return SafeSerializer.loadObject(isn, encryptionFactory.newInstance(), compress);
	}

	public static Object loadObject(java.io.InputStream isn, SafeEncryption encryption, boolean compress) {
		
		
		// Holds every decoded character, so the whole stream is in memory before deserializing.
		StringBuffer sb = new StringBuffer();
		
		try {
			BufferedReader br;

			if (encryption == null) {
				if (compress) {
					br = new BufferedReader(new InputStreamReader(new GZIPInputStream(isn), "UTF-8"));
				} else {
					br = new BufferedReader(new InputStreamReader(isn, "UTF-8"));
				}
			} else {
				// Must run before getCipher is handed to CipherInputStream, so that the cipher
				// decrypts.
				encryption.initDecryption();
				if (compress) {
					// Bytes are decrypted first and then decompressed, which reverses saveObject's
					// compress-then-encrypt order.
					br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new CipherInputStream(isn, encryption.getCipher())), "UTF-8"));
				} else {
					br = new BufferedReader(new InputStreamReader(new CipherInputStream(isn, encryption.getCipher()), "UTF-8"));
				}

			}
			try {
				char[] buffer = new char[1024];

				int count = 0;

				// Reads up to 1024 characters per pass until end of stream; for example, 2500
				// characters arrive as 1024, 1024 and 452.
				while ((count = br.read(buffer)) != -1) {
					sb.append(new String(buffer, 0, count));
				}

			} finally {
				try {
					if (br != null) {
						// Closing the reader also closes the wrapped streams down to isn; a
						// failure here is ignored because all content has already been read.
						br.close();
						br = null;
					}
				} catch (java.io.IOException ex) {
				}
			}
		} catch (Exception ex) {
			// A wrapper that failed while being made (a bad gzip header) has left isn open.
			try {
				isn.close();
			} catch (java.io.IOException e) {
			}
			// Any failure, checked or unchecked, reaches the caller as a SafeException after isn
			// is closed.
			throw new SafeException(ex);
		}
		
		// Runs only after the streams are closed; an empty stream gives the serializer an empty
		// string.
		return SafeSerializer.getDefault().transformToObject(sb.toString());
		
	}
	
	public static void saveObject(Object object, OutputStream osn, boolean compressed) {
		SafeSerializer.saveObject(object, osn, (SafeEncryption)null, compressed);
	}
	
	public static void saveObject(Object object, OutputStream osn, SafeFileSystem fs, boolean compressed) {
		// Same choice as loadObject: encrypt only when a file system with an encryption factory is
		// given.
		if( fs != null && fs.getEncryptionFactory() != null) {
			SafeSerializer.saveObject(object, osn, fs.getEncryptionFactory(), compressed);
		} else {
			SafeSerializer.saveObject(object, osn, (SafeEncryption)null, compressed);
		}
	}
	
	public static void saveObject(Object object, OutputStream osn, SafeEncryptionFactory encryptionFactory, boolean compressed) {
		if( encryptionFactory == null) {
			SafeSerializer.saveObject(object, osn, (SafeEncryption)null, compressed);
		} else {
			SafeSerializer.saveObject(object, osn, encryptionFactory.newInstance(), compressed);
		}
	}
	
	public static void saveObject(Object object, OutputStream osn, SafeEncryption encryption, boolean compressed) {
		try {
			OutputStream os = null;
	
			if (encryption != null) {
				// Puts the cipher into encryption mode before CipherOutputStream takes it from
				// getCipher.
				encryption.initEncryption();
				os = new CipherOutputStream(osn, encryption.getCipher());
			} else {
				os = osn;
			}
	
			if( compressed ) {
				// Gzip wraps the cipher stream, so data is compressed first and encrypted second.
				os = new GZIPOutputStream( os );
			}

			// The text is written as UTF-8, the encoding the XML declares, and loadObject reads it
			// back as UTF-8 whatever the platform default charset.
			byte[] data = SafeSerializer.getDefault().transformToString(object).getBytes("UTF-8");

			try {
				// The whole serialized text goes out in a single write through the outermost
				// stream.
				os.write(data, 0, data.length);
				os.flush();
			} finally {
				if (os != null) {
					// Closing writes the gzip trailer and the final cipher block, and it also
					// closes osn. Without this close the file cannot be read back, so its
					// failure is thrown.
					os.close();
					os = null;
				}
			}
		} catch(Exception ex) {
			// Failures in serializing, writing or closing all surface as SafeException.
			throw new SafeException(ex);
		}
	}
}
