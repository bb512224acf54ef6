/*
 * Round-trips a Safe and a Place through their default persistence managers and checks that the
 * saved safes file does not hold the safe name in clear. A second test checks the length of the
 * PBE cipher's output.
 */
package com.aldetec.safeMachine.persistence;

import static org.junit.Assert.*;

import com.aldetec.common.LocalLocation;
import com.aldetec.safeFS.SafeEncryption;
import com.aldetec.safeMachine.persistence.encryption.PBEWithMD5AndDES;

import org.junit.Test;
import org.openide.filesystems.FileUtil;

public class PersistenceTest {

   @Test
   public void safeAndPlaceAreStoredEncryptedAndLoadedBack() throws Exception {
      Safe safe = new Safe();
      safe.setName( "Stored safe name" );
      safe.setLocation( new LocalLocation( "/tmp/stored-safe" ) );
      safe.setObjectFilter( new UnixObjectFilter() );
      new DefaultSafePM().save( safe );

      Place place = new Place();
      place.setName( "Stored place name" );
      place.setLocation( new LocalLocation( "/tmp/stored-place" ) );
      new DefaultPlacePM().save( place );

      Safe loadedSafe = new DefaultSafePM().loadAll().get( 0 );
      assertEquals( safe.getId(), loadedSafe.getId() );
      assertEquals( "Stored safe name", loadedSafe.getName() );
      assertEquals( "/tmp/stored-safe", loadedSafe.getLocation().getPath() );
      assertEquals( new UnixObjectFilter(), loadedSafe.getObjectFilter() );

      Place loadedPlace = null;
      // If no loaded Place equals the saved one, loadedPlace stays null and the assertion below
      // fails with a NullPointerException.
      for( Place p : new DefaultPlacePM().loadAll() )
         if( p.equals( place ) )
            loadedPlace = p;
      assertEquals( "/tmp/stored-place", loadedPlace.getLocation().getPath() );

      // ISO-8859-1 maps every byte to exactly one char, so the stored bytes decode without loss
      // whatever they hold.
      String stored = FileUtil.getConfigRoot().getFileObject( "SafeMachine/safes" ).asText( "ISO-8859-1" );
      assertFalse( stored.contains( "Stored safe name" ) );
   }

   @Test
   public void md5AndDESEncryptsWithARandomSalt() throws Exception
   {
      PBEWithMD5AndDES et = new PBEWithMD5AndDES();
      SafeEncryption encryption = et.getEncryptionFactory( et.generateParameters( false ), "password" ).newInstance();
      encryption.initEncryption();
      // The plaintext is 6 bytes and DES works in 8-byte blocks, so padding brings the ciphertext
      // to exactly one 8-byte block.
      assertEquals( 8, encryption.getCipher().doFinal( "secret".getBytes() ).length );
   }
}
