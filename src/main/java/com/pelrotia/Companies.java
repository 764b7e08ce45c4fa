/*
 * Holds a company's name, city and id as package-visible string fields.
 */
package com.pelrotia;

public class Companies {
    String name;
    String city;
    String id;
}
