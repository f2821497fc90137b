package com.solredex.app;

/** Launcher-icon entry point: behaves exactly like MainActivity, so no gate
 *  logic lives here. */
public class LauncherBlue extends MainActivity {}
