/*
 * Lists the two service platforms, each carrying an integer code, 0 or 1.
 */
package com.ly.spat.dsf.client.v2;

public enum Platform {
    JAVA(0), DOTNET(1);
    int type;

    Platform(int type) {
        this.type = type;
    }

}
