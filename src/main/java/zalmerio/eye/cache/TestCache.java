/*
 * Command-line driver that loads serialized objects from a text file, one Base64 string per line,
 * stores each in the cache under a random key, then reads every key back. Values alternate between
 * the SHORT and LONG TTL classes and are added without asking for a local copy, so they stay local
 * only while redis is disconnected. After a one-second pause, each key is read with no age limit,
 * with a 1000 ms span and with a 100 ms span. The key's position is printed for each miss.
 */
package zalmerio.eye.cache;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import zalmerio.eye.SiteManagment;

public class TestCache 
{
	/**
	 * PLACEHOLDER is replaced by a random number for each generated key.
	 */
	static String keyTemplate = "repository_C:\\ZalmeRio\\git\\ZalmeRioCenterUI\\env\\platform\\searchCache\\1528PLACEHOLDER\\noSecurity\\gdt_last#last7days";
	static List<String> keys = new ArrayList<String>();

	public static void main (String[] args )
	{
		SiteManagment.getInstance();

		CacheManager mngr = CacheManager.getInstance();

		for (int i=0; i<1;i++) {
			try 
			{
				File fIn = new File("C:\\XpoLog\\cache\\out.txt");

				BufferedReader bIn = new BufferedReader(new FileReader(fIn));

				String readLine;

				// Flips after each line, so the first line is added as SHORT, the second as LONG,
				// and so on.
				boolean longTTL = false;

				while ((readLine = bIn.readLine()) != null) 
				{
					String key = generateKey();

					Serializable data = fromString(readLine);

					if (longTTL) {
						mngr.add(key, data, CacheManager.CACHE_TTL.LONG, false,false);							
					} else {
						mngr.add(key, data, CacheManager.CACHE_TTL.SHORT, false,false);
					}

					longTTL = !longTTL;

					keys.add(key);
				}

				bIn.close();  
			}
			catch (Exception e)
			{
				System.out.println(e.toString()); 
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// 1-based position of the current key, printed once for each of its three reads that
		// misses.
		int i=1;

		int m = 1000;
		int n = 100;

		for (String key : keys) {

			if (mngr.get(key) == null) {
				System.out.println(i);
			}

			if (mngr.get(key, m) == null) {
				System.out.println(i);
			}

			if(mngr.get(key, n) == null) {
				System.out.println(i);
			}

			i++;
		}

		int j=0;

		j++;
	}

	/**
	 * Replaces PLACEHOLDER with a random nine-digit number from 100000000 inclusive to 999999999
	 * exclusive; keys are not checked for collisions.
	 */
	private static String generateKey() {

		return keyTemplate.replace("PLACEHOLDER", Long.toString(ThreadLocalRandom.current().nextLong(100000000, 999999999)));
	}

	// Write the object to a Base64 string.
	protected String toString(Serializable o) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream( baos );
			oos.writeObject( o );
			oos.close();

			return Base64.getEncoder().encodeToString(baos.toByteArray()); 
		}
		catch (Exception e)
		{
			return null;
		}
	}

	// Read the object from Base64 string.
	protected static Serializable fromString( String s ) 
	{
		// Null input, malformed Base64 and objects that cannot be deserialized all yield null.
		if (s != null)
		{
			try {
				byte [] data = Base64.getDecoder().decode(s);
				ObjectInputStream ois = new ObjectInputStream( 
						new ByteArrayInputStream(data) );
				Serializable o  = (Serializable)ois.readObject();
				ois.close();
				return o;
			}
			catch (Exception e)
			{
				return null;
			}
		}

		return null;
	}
}
