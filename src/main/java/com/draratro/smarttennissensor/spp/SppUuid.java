/*
 * Service UUID shared by the client socket and the server record; both ends must use the same
 * value.
 */
package com.draratro.smarttennissensor.spp;

import java.util.UUID;

final class SppUuid {
    static final UUID uuid = UUID.fromString("188607E4-AE98-4db6-8CCE-6624C3015DDD");
}
