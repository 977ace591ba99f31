package com.draratia.peaceofmind.sharedlibrary.communication

import com.google.firebase.firestore.CollectionReference

/**
 * Root collection of the backend; it holds one document per database version and build type.
 * Uses the Firestore instance BackendHelperBase configured.
 */
fun createFirestoreCollectionRootRef(): CollectionReference =
    BackendHelperBase.mFirebaseStore.collection(SharedDatabaseDefinitions.FIRESTORE_COLLECTION_VERSIONS)
