/*
 * Boots the example Spring application, with the library's audit trail switched on through
 * EnableAudit.
 */
package br.com.ralronex.example;

import br.com.ralronex.core.annotation.EnableAudit;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@EnableAudit
@SpringBootApplication
public class ExampleApplication {

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}
}
