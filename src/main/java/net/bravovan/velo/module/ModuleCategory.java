package net.bravovan.velo.module;

/** The menu section a module is listed under. */
public enum ModuleCategory { HUD, QOL, PVP, PERFORMANCE, RENDERING, SERVER_TOOLS, DEBUG, COSMETICS, ADDONS }
