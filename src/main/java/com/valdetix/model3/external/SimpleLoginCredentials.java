/*
 * An immutable pair of a user name and its password.
 */
package com.valdetix.model3.external;

public record SimpleLoginCredentials(String username, String password) {
}
