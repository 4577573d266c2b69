/*
 * Plain holder of one search hit's word boxes, its index and a title flag.
 */
package com.bravizo.reader.model;

import java.util.List;

/**
 * Word boxes of one highlighted search hit; flag marks a hit inside a chapter title.
 */
public class ItemGroup
{
    public List<WordBox> items;
    public int index;
    public boolean flag;
}
