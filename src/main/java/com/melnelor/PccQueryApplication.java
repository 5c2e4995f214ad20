/*
 * Boots the Spring application context, scanning for components from this package downwards.
 */
package com.melnelor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class PccQueryApplication {

    public static void main(String[] args) {
        SpringApplication.run(PccQueryApplication.class, args);
    }
}
