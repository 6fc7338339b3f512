/*
 * Single-method callback that hands back one result of any type.
 */
package com.brinetec.aspect;

interface ResultCallback
{
    void onResult(Object result);
}
