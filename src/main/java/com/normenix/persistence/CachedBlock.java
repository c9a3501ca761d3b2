package com.normenix.persistence;

/**
 *  A block of sequence values reserved in the database for one
 *  sequence name; Sequence hands out its first value itself.
 **/

class CachedBlock
{
    private int current;
    private final int last;

    CachedBlock(int first, int last)
    {
        this.current = first;
        this.last = last;
    }

    static boolean isExpired(CachedBlock block)
    {
        return block.current >= block.last;
    }

    static int value(CachedBlock block)
    {
        return ++block.current;
    }
}
