/*
 * Names the four speed checks, each with its own tolerance.
 */
package com.zaltevio.entityspeed;

enum EntityCheckType
{
    HORSE, PIG, BOATLAND, BOATWATER;
}
