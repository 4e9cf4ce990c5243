/*
 * Adds no overrides; it inherits everything from SDK5 and is the parent of SDK11.
 */
package mojo;

public class SDK8 extends SDK5
{
    
}
