/*
 * Holds the signed-in user's name, password, token and role, filled through setters after the
 * empty constructor. Nothing here checks or links the fields. Until set, the strings are null and
 * the role is 0.
 */
package org.zendevo.Latreia.model;

/**
 * The signed-in user, whose token authorizes every request to the server.
 */
public class User {
	private String username;
	private String password;
	private String token;
	private int role;

	public User() {
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}
}
