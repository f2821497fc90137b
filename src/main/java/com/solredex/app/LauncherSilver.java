/*
 * Empty MainActivity subclass; it inherits every behavior without overriding any.
 */
package com.solredex.app;

public class LauncherSilver extends MainActivity {}
