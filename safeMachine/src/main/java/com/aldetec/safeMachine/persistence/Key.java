package com.aldetec.safeMachine.persistence;

import java.io.Serializable;

/**
 * A secret key file that safes can be encrypted with: its id, name and the path of its file.
 */
public class Key implements Serializable
{
   private Object id;
   private String name;
   private String path;

   public Object getId()
   {
      return( id );
   }

   public void setId( Object id )
   {
      this.id = id;
   }

   public String getName()
   {
      return( name );
   }

   public void setName( String name )
   {
      this.name = name;
   }

   public String getPath()
   {
      return( path );
   }

   public void setPath( String path )
   {
      this.path = path;
   }

   /**
    * Keys are equal when their ids are equal or both null; name and path are ignored.
    */
   @Override
   public boolean equals( Object obj )
   {
      if( obj == null )
         return( false );
      if( getClass() != obj.getClass() )
         return( false );
      final Key other = (Key)obj;
      if( this.id != other.id && ( this.id == null || !this.id.equals( other.id ) ) )
         return( false );
      return( true );
   }

   @Override
   public int hashCode()
   {
      // Uses only the id, as equals does; a null id gives 47 * 3 = 141.
      int hash = 3;
      hash = 47 * hash + ( this.id != null ? this.id.hashCode() : 0 );
      return( hash );
   }

   @Override
   public String toString()
   {
      // The display name, which may be null.
      return( name );
   }
}
