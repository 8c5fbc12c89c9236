/*
 * Lists the four data operations: create, update, delete and read.
 */
package com.wellato.rdbms.model;

public enum CRUD{
	CREATE, UPDATE, DELETE, READ
}
