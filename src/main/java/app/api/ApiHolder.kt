/*
 * Holds one NetworkClient and exposes it read-only as appNextApi.
 */
package app.api

import app.http.NetworkClient

class ApiHolder(val appNextApi: NetworkClient)
