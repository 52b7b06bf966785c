package net.bravovan.velo.module;

/** How safe a module is to use on a server. */
public enum SafetyTag { ALWAYS_SAFE, CHECK_SERVER_RULES, COSMETIC_ONLY }
