/*
 * Declares an empty abstract class with no members.
 */
package com.app.game;

public abstract class ReservedBase {
}
