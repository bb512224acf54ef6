package com.aldetec.safeMachine.persistence.encryption;

import com.aldetec.safeMachine.persistence.SupportedETransformation;

/**
 * Password based encryption with a SHA-256 derived 256 bit AES key, through the Bouncy Castle
 * provider; it takes salts of any length.
 */
public class PBEWithSHA256And256BitAES extends AbstractPBETransformation implements SupportedETransformation
{
   public int getRank()
   {
      return( RANK_HIGH );
   }

   public String getDisplayName()
   {
      return( "SHA-256 and 256 bit AES" );
   }

   public String getAlgorithm()
   {
      // A Bouncy Castle algorithm name; it resolves only while the "BC" provider is installed.
      return( "PBEWithSHA256And256BitAES-CBC-BC" );
   }

   public String getTransformation()
   {
      // The cipher mode comes with the algorithm name, so the transformation is that same name.
      return( getAlgorithm() );
   }

   /**
    * Named explicitly because the algorithm name is one only this provider knows; the salt keeps
    * the inherited random length of 16.
    */
   public String getProvider()
   {
      return( "BC" );
   }

   public String toString()
   {
      return( getDisplayName() );
   }
}
