// Stand-in for com.Pinkamena, called where the app would load its ads. The ad service is not rebuilt: it does nothing.
package com;

public class Pinkamena {

    public static void DianePie() {
    }
}
