// Stand-in for jcefmaven (me.friwi.jcefmaven): only what the client code names. It downloads nothing and holds no natives.
package me.friwi.jcefmaven;

public enum EnumProgress { DOWNLOADING, EXTRACTING, INITIALIZED }
