package br.com.ralronex.core.crypto;

/**
 * The cipher of licence hashes. No key ships with the library, so deciphering is refused: no
 * hash deciphers and no licence record is valid.
 */
public final class EloCrypto {

	private EloCrypto() {
	}

	/**
	 * Always refuses, answering null.
	 */
	public static String decifra(String cifrado) {
		return null;
	}
}
