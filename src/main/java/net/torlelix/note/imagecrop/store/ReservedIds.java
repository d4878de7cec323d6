package net.torlelix.note.imagecrop.store;

/**
 * Item ids below zero are reserved; ItemMap.equals skips them.
 */
class ReservedIds {

    static boolean isReserved(short id) {
        return id < 0;
    }
}
