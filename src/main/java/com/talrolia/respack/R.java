package com.talrolia.respack;

public final class R
{
    private R()
    {
    }
}
