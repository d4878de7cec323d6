/*
 * Declares an empty final class with no declared members.
 */
package net.torlelix.note;

public final class NoteConstants {
}
