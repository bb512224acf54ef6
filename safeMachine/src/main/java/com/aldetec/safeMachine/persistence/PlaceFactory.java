/*
 * Builds the default places for the running OS. Each place is a named Place with a LocalLocation
 * and an OS-specific object filter. newInstance picks a subclass by checking Windows, then Mac,
 * then Unix, and falls back to one that returns no places. DefaultPlacePM uses this to seed an
 * empty place store.
 */
package com.aldetec.safeMachine.persistence;

import com.aldetec.common.LocalLocation;
import com.aldetec.common.Location;

import java.io.File;
import java.util.ArrayList;

import org.openide.util.Utilities;

public abstract class PlaceFactory {

    public abstract ArrayList<Place> getDefaultPlaces();

    /**
     * The Mac check precedes Unix because Utilities.isUnix may also be true on a Mac.
     */
    public static PlaceFactory newInstance() {
        if (Utilities.isWindows()) {
            return new WindowsPlaceFactory();
        } else if (Utilities.isMac()) {
            return new MacPlaceFactory();
        } else if (Utilities.isUnix()) {
            return new UnixPlaceFactory();
        } else {
            return new UnknownOSPlaceFactory();
        }
    }

    public static class UnknownOSPlaceFactory extends PlaceFactory {
        public ArrayList<Place> getDefaultPlaces() {
            return new ArrayList<Place>();
        }
    }

    public static class WindowsPlaceFactory extends PlaceFactory {
        public ArrayList<Place> getDefaultPlaces() {
            ArrayList<Place> places = new ArrayList<Place>();

            // Two places: the C: drive root and the user's home folder. The home place is named by
            // its last path segment, so "C:\Users\demo" gives "demo".
            File file = new File("c:\\");
            places.add(PlaceFactory.newPlace("C:", new LocalLocation(file.getPath()), new WindowsObjectFilter()));

            file = new File(System.getProperties().getProperty("user.home"));
            places.add(PlaceFactory.newPlace(file.getName(), new LocalLocation(file.getPath()), new WindowsObjectFilter()));

            return places;
        }
    }

    public static class MacPlaceFactory extends PlaceFactory {
        public ArrayList<Place> getDefaultPlaces() {
            ArrayList<Place> places = new ArrayList<Place>();

            File file = new File("/");
            places.add(PlaceFactory.newPlace("File System", new LocalLocation(file.getPath()), new MacObjectFilter()));

            // Desktop and Documents are built by appending to user.home. File.getName names them
            // "Desktop" and "Documents", and the order is root, Desktop, home, Documents.
            file = new File(System.getProperties().getProperty("user.home") + "/Desktop");
            places.add(PlaceFactory.newPlace(file.getName(), new LocalLocation(file.getPath()), new MacObjectFilter()));

            file = new File(System.getProperties().getProperty("user.home"));
            places.add(PlaceFactory.newPlace(file.getName(), new LocalLocation(file.getPath()), new MacObjectFilter()));

            file = new File(System.getProperties().getProperty("user.home") + "/Documents");
            places.add(PlaceFactory.newPlace(file.getName(), new LocalLocation(file.getPath()), new MacObjectFilter()));

            return places;
        }
    }

    public static class UnixPlaceFactory extends PlaceFactory {
        public ArrayList<Place> getDefaultPlaces() {
            ArrayList<Place> places = new ArrayList<Place>();

            places.add(PlaceFactory.newPlace("File System", new LocalLocation("/"), new UnixObjectFilter()));

            // For a user.home of "/home/demo", this place is named "demo"; the root place above is
            // named "File System".
            File file = new File(System.getProperties().getProperty("user.home"));
            places.add(PlaceFactory.newPlace(file.getName(), new LocalLocation(file.getPath()), new UnixObjectFilter()));

            return places;
        }
    }

    /**
     * Builds a Place with a name, location and filter but no id, so DefaultPlacePM.save assigns
     * one.
     */
    private static Place newPlace(String name, Location location, ObjectFilter objectFilter) {
        Place place = new Place();
        place.setName(name);
        place.setLocation(location);
        place.setObjectFilter(objectFilter);
        return place;
    }
}
