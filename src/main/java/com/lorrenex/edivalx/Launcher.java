/*
 * Starts the JavaFX application by passing the command-line arguments to MainApp.
 */
package com.lorrenex.edivalx;

public class Launcher {

    public static void main(String[] args){
        MainApp.launch(MainApp.class,args);
    }
}
