package com.aldetec.safeMachine.persistence;

import com.aldetec.common.Location;

import java.io.Serializable;

/**
 * A place: a location whose files are shown as they are, with an optional object filter.
 */
public class Place implements Serializable
{
   private Object id;
   private String name;
   private Location location;
   private ObjectFilter objectFilter;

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

   public Location getLocation()
   {
      return( location );
   }

   public void setLocation( Location location )
   {
      this.location = location;
   }

   public ObjectFilter getObjectFilter()
   {
      return( objectFilter );
   }

   public void setObjectFilter( ObjectFilter objectFilter )
   {
      this.objectFilter = objectFilter;
   }

   /**
    * Places are equal by id alone, or when both ids are null. Name, location and filter are
    * ignored, so an edited copy still matches the stored place.
    */
   @Override
   public boolean equals( Object obj )
   {
      if( obj == null )
         return( false );
      if( getClass() != obj.getClass() )
         return( false );
      final Place other = (Place)obj;
      if( this.id != other.id && ( this.id == null || !this.id.equals( other.id ) ) )
         return( false );
      return( true );
   }

   @Override
   public int hashCode()
   {
      // Uses only the id, as equals does.
      int hash = 3;
      hash = 47 * hash + ( this.id != null ? this.id.hashCode() : 0 );
      return( hash );
   }
}
