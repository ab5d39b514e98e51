package com.soltefen.fasterxml.uuid;

/**
 * Base class of UUID generators.
 */
public abstract class NoArgGenerator
{
}
