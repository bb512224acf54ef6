/*
 * Password-based transformation using the JCE algorithm PBEWithMD5AndDES with the default
 * provider, ranked low.
 */
package com.aldetec.safeMachine.persistence.encryption;

public class PBEWithMD5AndDES extends AbstractPBETransformation
{
   public int getRank()
   {
      return( RANK_LOW );
   }

   public String getDisplayName()
   {
      return( "MD5 and DES" );
   }

   public String getAlgorithm()
   {
      return( "PBEWithMD5AndDES" );
   }

   public String getTransformation()
   {
      return( getAlgorithm() );
   }

   public String getProvider()
   {
      return( null );
   }

   /**
    * Uses 8-byte salts instead of the base class's 16, as this algorithm needs.
    */
   protected int getSaltSize()
   {
      return( 8 );
   }

   public String toString()
   {
      return( getDisplayName() );
   }
}
