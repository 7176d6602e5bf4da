package com.example.smartdigitalsignage.data.auth

import java.io.IOException

/** The server answered 401: this TV's pairing was revoked, or its tokens are no longer known. */
class UnpairedException : IOException("This TV is no longer paired")
