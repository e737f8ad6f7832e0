package com.galdador.c5photo.service;

parcelable PlayToItem;
