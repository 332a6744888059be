/*
 * Immutable pair of store and location strings usable as a map or set key: equality and hash both
 * compare the two fields, with null equal only to null.
 */
package com.lanvebex.thbbuilderclient;

public class StoreLocation {
    public final String store;
    public final String location;

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // With both fields null the hash is 31 * (31 * 1 + 0) + 0 = 961.
        result = prime * result + ((location == null) ? 0 : location.hashCode());
        result = prime * result + ((store == null) ? 0 : store.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // An exact class match is required, so an instance of a subclass never equals a plain
        // StoreLocation.
        if (getClass() != obj.getClass())
            return false;
        StoreLocation other = (StoreLocation) obj;
        if (this.location == null) {
            if (other.location != null)
                return false;
        } else if (!this.location.equals(other.location))
            return false;
        if (this.store == null) {
            if (other.store != null)
                return false;
        } else if (!this.store.equals(other.store))
            return false;
        return true;
    }

    public StoreLocation(String store, String location) {
        this.store = store;
        this.location = location;
    }

    @Override
    public String toString() {
        // Null fields print as the text null, for example null/loc.
        return store + '/' + location;
    }

}
