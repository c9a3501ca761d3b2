package com.normenix.servlet;

/**
 * Marker type for the package-private constructor of StringArrayComparator.
 */
class EmptyMarker { }
