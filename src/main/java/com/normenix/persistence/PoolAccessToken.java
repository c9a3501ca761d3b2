/*
 * Stateless type whose package-private constructor limits creation to this package.
 */
package com.normenix.persistence;

class PoolAccessToken {

    PoolAccessToken() {
    }
}
