/*
 * Holds a data form key, its display text and a form string, and derives a
 * FormElementType.FormType from the text once, in the constructor. The derived type is a plain
 * field, so it is serialized along with the other three.
 */
package com.elvobex.model;

import java.io.Serializable;

/**
 * Maps a data form key and display text to a form type.
 * _formType is derived from _text.
 */
public class DataFormMapping implements Serializable
{
    /**
     * Fixed serial version, so serialized instances stay readable as long as the field layout is
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Enum value derived from the _text property
     */
    private FormElementType.FormType _formType;

    private String _key;
    private String _text;
    private String _form;

    public DataFormMapping(String key, String text, String form)
    {
        _key = key;
        _text = text;
        _form = form;

        resolveFormType();
    }

    /**
     * Matches the text exactly and case-sensitively with equals: "Comparables" gives
     * FORMTYPE_SALESCOMP, while "comparables", null or any unlisted text falls through to
     * FORMTYPE_DATACUSTOM.
     */
    private void resolveFormType()
    {
        if ("Assignment".equals(_text))
            _formType = FormElementType.FormType.FORMTYPE_ORDERINFO;
        else if ("Comparables".equals(_text))
            _formType = FormElementType.FormType.FORMTYPE_SALESCOMP;
        else if ("Rentals".equals(_text))
            _formType = FormElementType.FormType.FORMTYPE_RENTALCOMP;
        else if ("Listings".equals(_text))
            _formType = FormElementType.FormType.FORMTYPE_LISTINGCOMP;
        else if ("Groups".equals(_text))
            _formType = FormElementType.FormType.FORMTYPE_DATAGROUPS;
        else if ("Neighborhood".equals(_text))
            _formType = FormElementType.FormType.FORMTYPE_DATANEIGHBORHOOD;
        else if ("Site".equals(_text))
            _formType = FormElementType.FormType.FORMTYPE_DATASITE;
        else if ("Exterior".equals(_text))
            _formType = FormElementType.FormType.FORMTYPE_DATAEXTERIOR;
        else if ("Improvements".equals(_text))
            _formType = FormElementType.FormType.FORMTYPE_DATAIMPROVEMENTS;
        else if ("Checklist".equals(_text))
            _formType = FormElementType.FormType.FORMTYPE_DATACRITICALITEMS;
        else if ("Sketch".equals(_text))
            _formType = FormElementType.FormType.FORMTYPE_SKETCHER;
        else
            _formType = FormElementType.FormType.FORMTYPE_DATACUSTOM;
    }

    public String getForm()
    {
        return _form;
    }

    public FormElementType.FormType getFormType()
    {
        return _formType;
    }

    public String getKey()
    {
        return _key;
    }

    public String getText()
    {
        return (_text);
    }

    /**
     * The parameter shadows the field, hence this._formType; enum identity comparison is
     * sufficient here.
     */
    public boolean isFormType(FormElementType.FormType _formType)
    {
        return this._formType == _formType;
    }

    @Override
    public String toString()
    {
        // Returns the display text, which may be null when the mapping was built with null text.
        return _text;
    }
}
