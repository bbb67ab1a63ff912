package dev.rennetro.drinks.brewery;

import java.util.UUID;

record Score(UUID id, int known, int great) {
}
