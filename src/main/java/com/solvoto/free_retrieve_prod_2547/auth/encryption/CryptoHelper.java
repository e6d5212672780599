/*
 * Wraps a jasypt BasicTextEncryptor keyed with the fixed SEED password, so any two instances
 * encrypt and decrypt compatibly; the account client builds a new instance for each request and
 * each reply. main decrypts one fixed literal and prints either the result or the stack trace.
 */
package com.solvoto.free_retrieve_prod_2547.auth.encryption;

import org.jasypt.util.text.BasicTextEncryptor;

public class CryptoHelper {
	public static final String SEED = "000102030405060708090A0B0C0D0E0F";
	final BasicTextEncryptor encryptor;
	
	public CryptoHelper() {
		encryptor = new BasicTextEncryptor();
		encryptor.setPassword(SEED);
	}
	
	public String encrypt(String string) throws Exception {
		return encryptor.encrypt(string);
	}

	public String decrypt(String string) throws Exception {
		return encryptor.decrypt(string);
	}

    public static void main(String [] args){
        try {
            System.out.println(new CryptoHelper().decrypt("quT+p6G70lkvBQDOyNY7JJlcgBpQjG2D5bwFu0k1AC9iTdvyriTBOCazRAk2ttpOnOFcI8r3Cz8RuOKekmZJB9WKbJcnpv9Uhkj6N5dHj4JTsGa1DI9low+TiRGpWzpw"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
