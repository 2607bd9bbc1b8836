/*
 * Starts the Spring Boot application, which scans this package and its subpackages and so
 * registers the signing controller and its service.
 */
package com.solletor.signature;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class DigitalSignatureApp {

    public static void main(String[] args) {
        SpringApplication.run(DigitalSignatureApp.class, args);
    }
}
