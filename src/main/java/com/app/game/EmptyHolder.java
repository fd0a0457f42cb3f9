/*
 * Declares an abstract class with no members.
 */
package com.app.game;

public abstract class EmptyHolder {}
