// Stand-in for Firebase Realtime Database (not served): the listener this app implements.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
