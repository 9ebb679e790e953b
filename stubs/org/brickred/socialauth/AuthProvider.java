// Stand-in for socialauth's provider (org.brickred.socialauth.AuthProvider), which is not available
// here: only the access grant is read from it.
package org.brickred.socialauth;

import org.brickred.socialauth.util.AccessGrant;

/**
 * socialauth's interface has many more methods.
 */
public interface AuthProvider {
    AccessGrant getAccessGrant();
}
